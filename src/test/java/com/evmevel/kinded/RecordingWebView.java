package com.evmevel.kinded;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script a WebView is given, since the app often evaluates a reply and a state push in a row
 * and ShadowWebView keeps only the last one.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
}
