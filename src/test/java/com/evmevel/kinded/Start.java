package com.evmevel.kinded;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app where Robolectric is Android's host: the manifest's launcher activity is created and
 * set going as on a device. Each message in the system property kinded.send (a JSON array) goes through
 * the KindedNative bridge as the UI page sends it, and every script the app hands the UI page is printed.
 * Not part of the test run; README.md shows how to start it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Start {
  @Test public void run() throws Exception {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evmevel.kinded");
    ViewGroup root = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(MainActivity.class, launcher).setup().get().findViewById(android.R.id.content)).getChildAt(0), pages = (ViewGroup) root.getChildAt(1);
    WebView ui = ui(pages); List<String> scripts = ((RecordingWebView) Shadow.extract(ui)).scripts; JSONArray messages = new JSONArray(System.getProperty("kinded.send", "[]"));
    for (int i = -1, shown = 0; i < messages.length(); i++) {
      if (i >= 0) { System.out.println("send " + messages.get(i)); send(ui, messages.get(i).toString()); }
      // Backend answers come back from a background thread; two seconds is plenty on this machine.
      for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
      for (; shown < scripts.size(); shown++) System.out.println("ui <- " + scripts.get(shown));
    }
  }

  /** The local UI WebView among the pages: the one that has the KindedNative bridge. */
  static WebView ui(ViewGroup pages) {
    for (int i = 0; i < pages.getChildCount(); i++) if (shadowOf((WebView) pages.getChildAt(i)).getJavascriptInterface("KindedNative") != null) return (WebView) pages.getChildAt(i);
    return null;
  }

  /** Hands message to the KindedNative bridge as the UI page's script does. */
  static void send(WebView ui, String message) throws Exception {
    Object bridge = shadowOf(ui).getJavascriptInterface("KindedNative"); Method send = bridge.getClass().getMethod("send", String.class); send.setAccessible(true); send.invoke(bridge, message);
  }
}
