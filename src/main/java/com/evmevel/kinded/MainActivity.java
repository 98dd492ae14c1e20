/*
 * Runs a small tabbed web browser. A bundled local WebView page draws the home screen, panels and
 * settings, and it sits over per-tab page WebViews in one FrameLayout; layout() decides which one
 * shows. All user data lives in one JSON profile kept in SharedPreferences. The local page sends
 * requests through KindedNative.send, and command() handles them on the main thread and answers
 * through window.kindedReply. Every state change is pushed back through window.kindedReceive.
 * Network calls run on a single background executor and post their results to the main handler.
 * Each page tab gets the adapter and engine scripts injected after every load, and a repeating
 * tick collects counts from them.
 */
package com.evmevel.kinded;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String LOCAL = "file:///android_asset/ui/index.html";
  private static final String HOME = "kinded:home";
  /**
   * Base URL for http(); the backend action goes in the "a" query parameter. The system property
   * kinded.api points it at another server, such as the stand-in in stubs/.
   */
  private static final String API = System.getProperty("kinded.api", "https://backend.example/api/kinded/");
  /**
   * All profile and tab state is changed only on the main looper; background work hands its
   * results back through this handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * With a single thread, backend requests and list syncs run one at a time, in the order they
   * were queued.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private WebView ui;
  private EditText address;
  /**
   * Holds the local UI WebView and every tab WebView stacked on top of each other; visibility
   * alone decides which one is seen.
   */
  private FrameLayout pages;
  /**
   * True while the local UI is shown as an overlay above a page tab.
   */
  private boolean panel = false;
  private JSONObject profile;
  private String engine;
  private String adapter;
  /**
   * Holds a Tab id, not a list index, so closing other tabs does not change which tab is active.
   */
  private int active = 0;
  private int serial = 0;
  /**
   * Only one document picker request is tracked at a time; a second request started before the
   * first returns overwrites these values.
   */
  private int documentRequestId = 0;
  private String documentAction = "";
  /**
   * The page's pending file chooser callback, answered in onActivityResult for request code 44.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Last response of the "me" backend call; it is sent to the UI in snapshot() and cleared when
   * another identity is imported.
   */
  private JSONObject me;

  /**
   * Ids come from ++serial when a Tab is built, so they count 1, 2, 3 and are never reused after a
   * close; web stays null while the tab shows HOME.
   */
  private class Tab {
    int id = ++serial;
    WebView web;
    String url = HOME;
    String title = "Your Kinded home";
    String error = "";
    boolean loading = false;
  }

  private final ArrayList<Tab> tabs = new ArrayList<>();

  /**
   * On bad text this returns an empty object, so a corrupt stored profile starts over with the
   * defaults filled in by onCreate.
   */
  private JSONObject obj(String text) { try { return new JSONObject(text); } catch (Exception e) { return new JSONObject(); } }
  /**
   * Creates and stores a missing array inside the profile, so callers can append to the result and
   * then save().
   */
  private JSONArray array(String key) { JSONArray value = profile.optJSONArray(key); if (value == null) { value = new JSONArray(); put(profile, key, value); } return value; }
  /**
   * Relies on onCreate having added a "prefs" object to the profile.
   */
  private JSONObject prefs() { return profile.optJSONObject("prefs"); }
  private static void put(JSONObject object, String key, Object value) { try { object.put(key, value); } catch (Exception ignored) {} }

  /**
   * If the active id is gone, this falls back to the first tab; it throws if there are no tabs,
   * which add() and close() prevent after onCreate.
   */
  private Tab current() { for (Tab tab : tabs) if (tab.id == active) return tab; return tabs.get(0); }
  /**
   * Writes the whole profile as one string; apply() stores it without blocking.
   */
  private void save() { getSharedPreferences("kinded", MODE_PRIVATE).edit().putString("profile", profile.toString()).apply(); }

  /**
   * Reads a bundled asset fully as UTF-8 and returns an empty string if anything fails.
   */
  private String asset(String name) {
    try (InputStream stream = getAssets().open(name)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int read; (read = stream.read(buffer)) != -1;) out.write(buffer, 0, read);
      return out.toString("UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(Color.rgb(238, 235, 241));
    getWindow().setNavigationBarColor(Color.rgb(250, 249, 246));
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    // Missing keys are filled below one at a time, so values already stored are never overwritten.
    profile = obj(getSharedPreferences("kinded", MODE_PRIVATE).getString("profile", "{}"));
    // A UUID without its hyphens is 32 lowercase hex characters, which fits the 16 to 40 character
    // rule checked when an identity is imported.
    if (!profile.has("uid")) put(profile, "uid", java.util.UUID.randomUUID().toString().replace("-", ""));
    // A new profile is not onboarded, so go() refuses every address except HOME until the UI sets
    // onboarded.
    if (!profile.has("prefs")) put(profile, "prefs", obj("{\"on\":true,\"peek\":false,\"onboarded\":false,\"age\":null,\"name\":\"\",\"chaos\":{},\"reach\":\"nobody\"}"));
    if (!profile.has("list")) put(profile, "list", obj("{\"swaps\":[]}"));
    if (!profile.has("stats")) put(profile, "stats", obj("{\"total\":0,\"days\":{}}"));
    if (!profile.has("sync")) put(profile, "sync", obj("{\"ok\":false}"));
    // The scripts are read before the first tab exists, so inject() always has them.
    adapter = asset("shared/adapter.js");
    engine = asset("shared/engine.js");

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(250, 249, 246));
    setContentView(root);
    // Pads the root by the system bar insets so the nav row and tool row stay clear of the status
    // and navigation bars.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    LinearLayout nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER_VERTICAL); root.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
    // Goes back in the tab's own history when it can; otherwise it returns the tab to HOME.
    nav.addView(btn("‹", v -> { Tab tab = current(); if (tab.web != null && tab.web.canGoBack()) tab.web.goBack(); else go(tab, HOME); }));
    address = new EditText(this); address.setSingleLine(); address.setTextColor(Color.rgb(45, 40, 54)); address.setHintTextColor(Color.rgb(135, 125, 144)); address.setTextSize(13); address.setHint("Search or enter address"); address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); address.setImeOptions(EditorInfo.IME_ACTION_GO); nav.addView(address, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The address goes through normalize(), and its exceptions (blocked scheme, bad address) are
    // shown as a toast.
    address.setOnEditorActionListener((v, action, event) -> { try { navigate(address.getText().toString()); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(address.getWindowToken(), 0); } catch (Exception error) { notice(error.getMessage()); } return true; });
    nav.addView(btn("☷", v -> nativeMenu()));
    pages = new FrameLayout(this); root.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    ui = new WebView(this); ui.setBackgroundColor(Color.rgb(250, 249, 246));
    WebSettings settings = ui.getSettings(); settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
    // The bridge is added only to the local UI WebView; page tabs never get it.
    ui.addJavascriptInterface(new LocalBridge(), "KindedNative");
    // The local UI never navigates away from its bundled page.
    ui.setWebViewClient(new WebViewClient() { @Override public void onPageFinished(WebView view, String url) { push(); } @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; } });
    ui.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton("Confirm", (dialog, ignored) -> result.confirm()).setNegativeButton("Cancel", (dialog, ignored) -> result.cancel()).setOnCancelListener(dialog -> result.cancel()).show(); return true; }
    });
    // The UI WebView is added first; tab WebViews are later inserted at index 0 so they sit
    // beneath it.
    ui.loadUrl(LOCAL); pages.addView(ui, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout tools = new LinearLayout(this); tools.setGravity(Gravity.CENTER); root.addView(tools, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    tools.addView(btn("⌂ Home", v -> go(current(), HOME))); tools.addView(btn("＋ Tab", v -> add(HOME))); tools.addView(btn("✧ Kinded", v -> open("page", new JSONObject())));
    // add(HOME) must come first so current() has a tab; sync() then starts the list download, and
    // the tick first runs after 1.5 s.
    add(HOME); sync(); handler.postDelayed(tick, 1500);
  }

  /**
   * Converts dp to pixels, for example 56 dp at density 2.75 gives 154 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private Button btn(String label, View.OnClickListener click) {
    Button button = new Button(this); button.setText(label); button.setTextSize(12); button.setAllCaps(false); button.setTextColor(Color.rgb(60, 52, 72)); button.setMinWidth(dp(44)); button.setMinimumWidth(dp(44)); button.setPadding(dp(8), 0, dp(8), 0); button.setBackgroundColor(Color.TRANSPARENT); button.setOnClickListener(click); return button;
  }

  private void nativeMenu() {
    // The order of these labels must match the switch cases below.
    String[] items = {"Tabs (" + tabs.size() + ")", "New tab", "Home", "Reload", "Forward", "Bookmark page", "Library", "Settings"};
    new AlertDialog.Builder(this).setItems(items, (dialog, index) -> {
      Tab tab = current();
      switch (index) {
        case 0:
          String[] titles = new String[tabs.size()];
          for (int i = 0; i < tabs.size(); i++) titles[i] = tabs.get(i).title;
          // Titles are built in tabs order, so the picked index maps straight to tabs; the neutral
          // button closes the tab that was current when the menu opened.
          new AlertDialog.Builder(this).setTitle("Open tabs").setItems(titles, (list, selected) -> { active = tabs.get(selected).id; panel = false; layout(); push(); }).setNeutralButton("Close current tab", (button, ignored) -> close(tab.id)).show();
          break;
        case 1: add(HOME); break;
        case 2: go(tab, HOME); break;
        case 3: if (tab.web != null) tab.web.reload(); break;
        case 4: if (tab.web != null && tab.web.canGoForward()) tab.web.goForward(); break;
        case 5: bookmark(); break;
        case 6: open("library", new JSONObject()); break;
        case 7: open("settings", new JSONObject()); break;
      }
    }).show();
  }

  // The protected (under 18) profile may only reach the home page and a few https sites.
  private boolean allowed(String value) {
    // Any age other than "under18", including null, allows every address.
    if (!"under18".equals(prefs().optString("age"))) return true;
    try {
      Uri uri = Uri.parse(value); String host = uri.getHost();
      // HOME is checked before parsing the scheme, because it is not an https URL.
      if (HOME.equals(value)) return true;
      if ("https".equals(uri.getScheme()) && host != null) {
        // A host passes if it equals an allowed host or ends with a dot plus that host, so
        // subdomains match but look-alike names that only share the ending do not.
        if (host.equals("pbskids.org") || host.endsWith(".pbskids.org") || host.equals("spaceplace.nasa.gov") || host.endsWith(".spaceplace.nasa.gov")) return true;
      }
    } catch (Exception ignored) {}
    // Anything not matched above is refused, including plain http and parse failures.
    return false;
  }

  /**
   * Trims the input, and empty input or HOME becomes HOME; any scheme other than http or https
   * throws.
   */
  private String normalize(String value) throws Exception {
    value = value.trim(); if (value.isEmpty() || value.equals(HOME)) return HOME;
    if (value.matches("(?i)^[a-z][a-z0-9+.-]*:(?!\\d).*") && !value.matches("(?i)^https?://.*")) throw new Exception("Only http and https addresses can open.");
    if (!value.matches("(?i)^https?://.*")) {
      if (value.matches("^[\\w.-]+\\.[a-zA-Z]{2,}([/:?#].*)?$")) value = "https://" + value;
      else return "https://duckduckgo.com/?q=" + java.net.URLEncoder.encode(value, "UTF-8");
    }
    // URLs with user info or with no host are refused, and a syntax error in java.net.URI also
    // throws.
    java.net.URI parsed = new java.net.URI(value); if (parsed.getUserInfo() != null || parsed.getHost() == null) throw new Exception("Invalid web address.");
    return value;
  }

  /**
   * Exceptions from normalize() go to the caller, which shows or returns them.
   */
  private void navigate(String value) throws Exception { go(current(), normalize(value)); }
  /**
   * At most 30 tabs. The new tab is made active before go(), so if go() refuses the address the
   * tab still exists and shows HOME.
   */
  private void add(String url) { if (tabs.size() >= 30) { notice("Close a tab before opening another."); return; } Tab tab = new Tab(); tabs.add(tab); active = tab.id; go(tab, url); }

  /**
   * An unknown id removes nothing, but the last tab still becomes active.
   */
  private void close(int id) {
    Tab target = null; for (Tab tab : tabs) if (tab.id == id) target = tab;
    if (target != null) { if (target.web != null) { pages.removeView(target.web); target.web.destroy(); } tabs.remove(target); }
    // Closing the last tab opens a fresh home tab at once, so tabs is never left empty.
    if (tabs.isEmpty()) add(HOME); else { active = tabs.get(tabs.size() - 1).id; layout(); push(); }
  }

  private void go(Tab target, String url) {
    // HOME is always allowed; every other address needs onboarding done and must pass allowed().
    if (!HOME.equals(url) && (!prefs().optBoolean("onboarded") || !allowed(url))) { notice("This protected profile can open pbskids.org and spaceplace.nasa.gov."); return; }
    target.url = url; target.error = ""; panel = false;
    // Going HOME destroys the tab's WebView, so its back and forward history is lost and the next
    // page gets a new WebView.
    if (HOME.equals(url)) { target.title = "Your Kinded home"; if (target.web != null) { pages.removeView(target.web); target.web.destroy(); target.web = null; } }
    else {
      if (target.web == null) attach(target);
      // attach() runs on first use of a page, before loadUrl, so web is never null here.
      target.web.loadUrl(url);
    }
    // push() calls layout() again after updating the UI state.
    layout(); push();
  }

  private void attach(Tab target) {
    target.web = new WebView(this);
    // Each page WebView gets DOM storage and safe browsing, while file and content access, mixed
    // content and third-party cookies are turned off.
    WebSettings settings = target.web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSafeBrowsingEnabled(true); settings.setSupportMultipleWindows(true); android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(target.web, false);
    target.web.setWebViewClient(new WebViewClient() {
      // The url is updated here as well, so redirects show in the address bar while loading; a new
      // load clears the last load's error, so a reload or back can show the page again.
      @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) { target.url = url; target.error = ""; target.loading = true; push(); }
      @Override public void onPageFinished(WebView view, String url) {
        // The scripts are injected again after every finished load, because each new document
        // drops earlier scripts.
        target.url = url; target.title = view.getTitle() == null ? url : view.getTitle(); target.loading = false; inject(target);
        // Newest entry first, history capped at 2000 entries.
        JSONArray history = array("history"); JSONArray next = new JSONArray(); next.put(obj("{}")); put(next.optJSONObject(0), "url", url); put(next.optJSONObject(0), "title", target.title); put(next.optJSONObject(0), "at", System.currentTimeMillis());
        // With 2000 stored entries, 1999 are copied after the new one, which leaves 2000.
        for (int i = 0; i < Math.min(history.length(), 1999); i++) next.put(history.opt(i)); put(profile, "history", next); save(); push();
      }
      // Only main-frame failures set the error; a non-empty error makes layout() hide this WebView
      // and show the local UI.
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) { target.error = "This page could not open. Check the address or try again."; target.loading = false; layout(); push(); } }
      // Every request, subresources included, is checked against allowed(); blocked ones get a 403
      // plain-text response, and null lets the WebView load normally.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { if (!allowed(request.getUrl().toString())) return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", new HashMap<>(), new ByteArrayInputStream("Blocked for this protected profile".getBytes(StandardCharsets.UTF_8))); return null; }
      // Returning true cancels the navigation; only http and https links that pass allowed() may
      // load in the tab.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { String next = request.getUrl().toString(); boolean deny = !((next.startsWith("https://") || next.startsWith("http://")) && allowed(next)); if (deny) notice("This address is blocked."); return deny; }
    });
    target.web.setWebChromeClient(new WebChromeClient() {
      // A new window opens as a new tab whose WebView is handed back through msg; at the tab limit
      // add() refuses, and returning false means no window is created.
      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) { int count = tabs.size(); add(HOME); if (tabs.size() == count) return false; Tab tab = current(); attach(tab); ((WebView.WebViewTransport) msg.obj).setWebView(tab.web); msg.sendToTarget(); return true; }
      // Camera, microphone and other page permission requests, plus geolocation, are always
      // refused.
      @Override public void onPermissionRequest(android.webkit.PermissionRequest request) { request.deny(); }
      @Override public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback cb) { cb.invoke(origin, false, false); }
      // A previous pending callback is answered with null first, because the WebView expects each
      // chooser callback to get exactly one answer.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) { if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback; Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.setType("*/*"); pick.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(pick, 44); return true; }
      @Override public void onReceivedTitle(WebView view, String title) { target.title = title; push(); }
    });
    target.web.setDownloadListener((url, agent, disposition, type, length) -> {
      // Only https downloads that pass allowed() reach the confirmation dialog.
      if (!url.startsWith("https://") || !allowed(url)) { notice("Download blocked."); return; }
      new AlertDialog.Builder(this).setMessage("Download this file? " + Uri.parse(url).getHost()).setPositiveButton("Download", (dialog, ok) -> {
        // The file name is guessed from the URL, Content-Disposition and MIME type; the entry
        // saved in "downloads" only records that the system download manager took the file.
        try { String name = URLUtil.guessFileName(url, disposition, type); DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url)); req.setTitle(name); req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name); ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req); JSONObject item = new JSONObject(); put(item, "name", name); put(item, "status", "Handed to Android Downloads"); array("downloads").put(item); save(); push(); } catch (Exception error) { notice("Could not download this file."); }
      }).setNegativeButton("Cancel", null).show();
    });
    target.web.setOnLongClickListener(v -> false);
    // Index 0 puts the page beneath the local UI WebView in the stack.
    pages.addView(target.web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  // Loads the page-side adapter, hands it the current prefs and swap list, then runs the engine.
  private void inject(Tab target) {
    if (target.web == null) return; JSONObject message = new JSONObject(); put(message, "kinded", prefs()); put(message, "kindedList", profile.optJSONObject("list"));
    // The JSON text of message is a valid JavaScript object literal, so it goes directly into the
    // configure call between the two scripts in one evaluation.
    target.web.evaluateJavascript(adapter + "\nglobalThis.__kindedHost.configure(" + message + ");\n" + engine, null);
  }

  private void layout() {
    if (ui == null) return;
    // A page WebView shows only if its tab is active, no panel is open, it is not at HOME and it
    // has no error.
    for (Tab tab : tabs) if (tab.web != null) tab.web.setVisibility(tab.id == active && !panel && !HOME.equals(tab.url) && tab.error.isEmpty() ? View.VISIBLE : View.GONE);
    // The local UI shows whenever a page cannot: panel open, HOME, not yet onboarded, or an error
    // on the current tab.
    Tab current = current(); ui.setVisibility(panel || HOME.equals(current.url) || !prefs().optBoolean("onboarded") || !current.error.isEmpty() ? View.VISIBLE : View.GONE);
    if (ui.getVisibility() == View.VISIBLE) ui.bringToFront();
    // The address text is not replaced while the field has focus, so typing is not interrupted;
    // HOME shows as an empty field.
    if (!address.hasFocus()) address.setText(HOME.equals(current.url) ? "" : current.url);
  }

  private JSONObject snapshot() {
    // The three list keys always arrive as arrays because array() creates missing ones; the other
    // keys are sent as stored.
    JSONObject state = new JSONObject(); for (String key : new String[]{"prefs", "bookmarks", "history", "downloads", "stats", "sync"}) put(state, key, key.equals("bookmarks") || key.equals("history") || key.equals("downloads") ? array(key) : profile.opt(key));
    JSONArray all = new JSONArray(); for (Tab tab : tabs) { JSONObject item = new JSONObject(); put(item, "id", tab.id); put(item, "url", tab.url); put(item, "title", tab.title); put(item, "error", tab.error); put(item, "loading", tab.loading); put(item, "back", tab.web != null && tab.web.canGoBack()); put(item, "forward", tab.web != null && tab.web.canGoForward()); all.put(item); }
    // listCount needs list.swaps to exist; the default list and every sync result both provide it.
    put(state, "tabs", all); put(state, "active", active); put(state, "panel", panel); put(state, "listCount", profile.optJSONObject("list").optJSONArray("swaps").length()); if (me != null) put(state, "me", me); return state;
  }
  /**
   * The guard drops pushes made before the page script defines kindedReceive; the ui page load
   * calls push() again when it finishes.
   */
  private void push() { if (ui == null) return; JSONObject state = snapshot(); ui.evaluateJavascript("window.kindedReceive&&window.kindedReceive(" + state + ")", null); layout(); }
  /**
   * Sends the panel name and draft in the same message as the state, so the UI opens the panel
   * with current data.
   */
  private void open(String view, JSONObject draft) { panel = true; layout(); JSONObject state = snapshot(); put(state, "openPanel", view); put(state, "draft", draft); ui.evaluateJavascript("window.kindedReceive&&window.kindedReceive(" + state + ")", null); }
  /**
   * The value's JSON text is inserted as a JavaScript literal and the error is quoted by
   * JSONObject.quote; a null value or error becomes null.
   */
  private void reply(int id, Object value, String error) { ui.evaluateJavascript("window.kindedReply(" + id + "," + (value == null ? "null" : value.toString()) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null); }

  /**
   * Runs on the main thread through LocalBridge. Cases that end with break share the final layout,
   * push and snapshot reply; cases that return answer on their own, sometimes later. If a case
   * throws, LocalBridge replies to that id with the error's message.
   */
  private void command(int id, String action, JSONObject data) throws Exception {
    Tab target = current();
    switch (action) {
      case "state": reply(id, snapshot(), null); return;
      case "navigate": navigate(data.optString("url")); break;
      // The URL is normalized before add(), so schemes that are not http or https throw instead of
      // opening a tab.
      case "newTab": add(normalize(data.optString("url"))); break;
      // An unknown id leaves the active tab unchanged, but the panel still closes.
      case "selectTab": for (Tab tab : tabs) if (tab.id == data.optInt("id")) active = tab.id; panel = false; break;
      case "closeTab": close(data.optInt("id")); break;
      case "back": if (target.web != null && target.web.canGoBack()) target.web.goBack(); break;
      case "forward": if (target.web != null && target.web.canGoForward()) target.web.goForward(); break;
      case "reload": if (target.web != null) target.web.reload(); break;
      case "stop": if (target.web != null) target.web.stopLoading(); break;
      case "panel": panel = data.optBoolean("open"); break;
      case "settings":
        // getBoolean throws for values that are not booleans, and that ends the whole command.
        for (String key : new String[]{"on", "peek", "onboarded"}) if (data.has(key)) put(prefs(), key, data.getBoolean(key));
        // Once set to under18 the age can no longer be changed from the UI.
        if (data.has("age") && !"under18".equals(prefs().optString("age"))) put(prefs(), "age", data.optString("age").equals("under18") ? "under18" : "adult");
        // Keeps letters, spaces, apostrophes and hyphens, then cuts to 40 characters; for example
        // "Ana_Maria!" becomes "AnaMaria".
        if (data.has("name")) put(prefs(), "name", data.optString("name").replaceAll("[^\\p{L} '-]", "").substring(0, Math.min(40, data.optString("name").replaceAll("[^\\p{L} '-]", "").length())));
        // Tabs that the new settings no longer allow go back HOME; the others get the scripts
        // again with the new prefs.
        for (Tab tab : tabs) if (!allowed(tab.url)) go(tab, HOME); else inject(tab); save(); break;
      // The result of evaluateJavascript is JSON text; if it cannot be parsed as an array, an
      // empty array is sent instead.
      case "page": if (target.web == null) { reply(id, new JSONArray(), null); return; } target.web.evaluateJavascript("globalThis.__kindedHost?.page()||[]", value -> { try { reply(id, new JSONArray(value), null); } catch (Exception e) { reply(id, new JSONArray(), null); } }); return;
      case "bookmark": bookmark(); break;
      // Removes every bookmark whose url equals the given one, not just the first.
      case "removeBookmark": JSONArray kept = new JSONArray(); for (int i = 0; i < array("bookmarks").length(); i++) { JSONObject bookmark = array("bookmarks").optJSONObject(i); if (!bookmark.optString("url").equals(data.optString("url"))) kept.put(bookmark); } put(profile, "bookmarks", kept); save(); break;
      case "clearHistory": put(profile, "history", new JSONArray()); save(); break;
      // Clears cookies and web storage for all WebViews; the profile itself is not touched.
      case "clearSiteData": android.webkit.CookieManager.getInstance().removeAllCookies(null); android.webkit.WebStorage.getInstance().deleteAllData(); break;
      case "copy": ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Kinded suggestion", data.optString("text"))); break;
      case "export": case "importIdentity": case "importBookmarks":
        // The id and action are kept for onActivityResult, which replies once the picker returns
        // with request code 45.
        documentRequestId = id; documentAction = action; Intent doc = new Intent(action.equals("export") ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT); doc.addCategory(Intent.CATEGORY_OPENABLE); doc.setType(action.equals("importBookmarks") ? "text/html" : "application/json"); if (action.equals("export")) doc.putExtra(Intent.EXTRA_TITLE, "Kinded-private-backup.json"); startActivityForResult(doc, 45); return;
      case "sync": sync(); break;
      // In the protected profile this throws; otherwise the page opens in a new tab with the uid
      // in its query.
      case "getPro": if ("under18".equals(prefs().optString("age"))) throw new Exception("Purchases are off in the protected profile."); add("https://backend.example/kinded/pro/?u=" + profile.optString("uid")); break;
      // request() replies later from the background task, so nothing more happens here.
      case "me": case "submit": case "report": case "helper": request(id, action, data); return;
      default: throw new Exception("This feature is not available.");
    }
    layout(); push(); reply(id, snapshot(), null);
  }

  // Toggles a bookmark for the current page.
  private void bookmark() { Tab target = current(); if (!(target.url.startsWith("https://") || target.url.startsWith("http://"))) return; JSONArray old = array("bookmarks"); JSONArray next = new JSONArray(); boolean removed = false; for (int i = 0; i < old.length(); i++) { JSONObject item = old.optJSONObject(i); if (item.optString("url").equals(target.url)) removed = true; else next.put(item); } if (!removed) { JSONObject item = new JSONObject(); put(item, "title", target.title); put(item, "url", target.url); next.put(item); } put(profile, "bookmarks", next); save(); push(); }

  /**
   * Throws once the buffered size passes max; the check runs after each chunk of up to 8192 bytes,
   * so at most max plus 8191 bytes are held. The stream is always closed.
   */
  private String read(InputStream stream, int max) throws Exception { try (InputStream input = stream) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) != -1;) { out.write(buffer, 0, read); if (out.size() > max) throw new Exception("File is too large."); } return out.toString("UTF-8"); } }

  private JSONObject http(String path, JSONObject body) throws Exception {
    // Only a GET for "me" carries the uid in the query; POST requests carry it in the body.
    // Redirects are not followed, so a 3xx reply counts as an error.
    HttpURLConnection connection = (HttpURLConnection) new URL(API + "?a=" + path + ((body == null && path.equals("me")) ? "&u=" + profile.optString("uid") : "")).openConnection(); connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false);
    if (body != null) { put(body, "u", profile.optString("uid")); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
    // For example a 404 reply throws "Kinded could not answer (404)."
    int status = connection.getResponseCode(); if (status < 200 || status >= 300) throw new Exception("Kinded could not answer (" + status + ").");
    // Responses are read up to 8,000,000 bytes and must be a JSON object.
    return new JSONObject(read(connection.getInputStream(), 8000000));
  }

  private void request(int requestId, String action, JSONObject data) {
    io.execute(() -> {
      try {
        String backendAction = action.equals("helper") ? "kinder" : action; JSONObject body = null;
        // "me" sends no body. submit sends from and to, helper sends text and voice, and every
        // other action sends id; any field over 1200 characters throws before the network call.
        if (!action.equals("me")) { body = new JSONObject(); for (String key : action.equals("submit") ? new String[]{"from", "to"} : action.equals("helper") ? new String[]{"text", "voice"} : new String[]{"id"}) { String value = data.optString(key); if (value.length() > 1200) throw new Exception("Text is too long."); put(body, key, value); } }
        JSONObject result = http(backendAction, body);
        // State is updated on the main thread before the reply and push.
        handler.post(() -> { if (action.equals("me")) me = result; reply(requestId, result, null); push(); });
      } catch (Exception error) { handler.post(() -> reply(requestId, null, error.getMessage())); }
    });
  }

  // Downloads the shared swap list, keeping only well-formed entries.
  private void sync() {
    io.execute(() -> {
      try {
        // A missing swaps array or one with more than 20000 entries counts as a failed sync.
        JSONObject result = http("list", null); JSONArray swaps = result.optJSONArray("swaps"); if (swaps == null || swaps.length() > 20000) throw new Exception(); JSONArray clean = new JSONArray();
        // An entry is kept when id is at most 100 characters, from is 3 to 400 and to is at most
        // 600, so a from of "hi" (2) is dropped. Only these three fields are copied, as strings.
        for (int i = 0; i < swaps.length(); i++) { JSONObject swap = swaps.optJSONObject(i); if (swap != null && swap.optString("id").length() <= 100 && swap.optString("from").length() >= 3 && swap.optString("from").length() <= 400 && swap.optString("to").length() <= 600) { JSONObject item = new JSONObject(); for (String key : new String[]{"id", "from", "to"}) put(item, key, swap.optString(key)); clean.put(item); } }
        // The whole filtered result replaces the stored list, and every tab is re-injected so
        // pages get the new swaps.
        put(result, "swaps", clean); handler.post(() -> { put(profile, "list", result); put(profile, "sync", obj("{\"ok\":true}")); save(); for (Tab tab : tabs) inject(tab); push(); });
      } catch (Exception error) { handler.post(() -> { put(profile, "sync", obj("{\"ok\":false,\"error\":\"Offline. Your downloaded list still works.\"}")); push(); }); }
    });
  }

  private void notice(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  // 44: web file chooser, 45: export / import documents.
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The callback is always cleared; a canceled picker gives null, which tells the page that no
    // file was chosen.
    if (request == 44) { if (fileCallback != null) fileCallback.onReceiveValue(result == RESULT_OK && data != null ? new Uri[]{data.getData()} : null); fileCallback = null; return; }
    if (request != 45) return;
    try {
      // A canceled picker still gets a reply, so the UI request does not hang.
      if (result != RESULT_OK || data == null) { reply(documentRequestId, obj("{\"canceled\":true}"), null); return; }
      if (documentAction.equals("export")) {
        // The backup holds uid, prefs, bookmarks and stats only; history, downloads and the swap
        // list are left out.
        JSONObject backup = new JSONObject(); put(backup, "kindedBackup", 1); for (String key : new String[]{"uid", "prefs", "bookmarks", "stats"}) put(backup, key, profile.opt(key));
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) { output.write(backup.toString(2).getBytes(StandardCharsets.UTF_8)); }
        reply(documentRequestId, obj("{\"ok\":true}"), null); push(); return;
      }
      if (documentAction.equals("importIdentity")) {
        // The uid is taken from "uid", or else "kindedUid", and must be 16 to 40 lowercase letters
        // or digits; me is cleared because it belonged to the old identity.
        JSONObject backup = new JSONObject(read(getContentResolver().openInputStream(data.getData()), 2000000)); String uid = backup.optString("uid", backup.optString("kindedUid")); if (!uid.matches("[a-z0-9]{16,40}")) throw new Exception("No valid Kinded identity found."); put(profile, "uid", uid); me = null; save(); reply(documentRequestId, obj("{\"ok\":true}"), null); push(); return;
      }
      // Any other action here is importBookmarks. Each anchor's href and inner text are captured
      // by the regular expression, across lines and ignoring case.
      String html = read(getContentResolver().openInputStream(data.getData()), 5000000); Matcher match = java.util.regex.Pattern.compile("(?is)<a\\b[^>]*href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>(.*?)</a>").matcher(html); int added = 0;
      // HTML entities are decoded with Html.fromHtml; only http and https links that normalize()
      // accepts are kept, up to 10000, and they are added to the existing bookmarks without removing
      // duplicates.
      while (match.find() && added < 10000) { String value = Html.fromHtml(match.group(1), Html.FROM_HTML_MODE_LEGACY).toString(); if (!(value.startsWith("https://") || value.startsWith("http://"))) continue; String url; try { url = normalize(value); } catch (Exception bad) { continue; } JSONObject item = new JSONObject(); put(item, "url", url); put(item, "title", Html.fromHtml(match.group(2), Html.FROM_HTML_MODE_LEGACY).toString()); array("bookmarks").put(item); added++; }
      save(); JSONObject done = new JSONObject(); put(done, "count", added); reply(documentRequestId, done, null); push();
    } catch (Exception error) { reply(documentRequestId, null, error.getMessage()); }
  }

  // Every 1.5 s: records today as active, collects counts from the pages, and re-syncs every 160 ticks.
  private final Runnable tick = new Runnable() {
    // Counts runs so that sync() happens on every 160th; 160 × 1.5 s is 240 s, or 4 minutes.
    int ticks = 0; @Override public void run() {
      JSONObject stats = profile.optJSONObject("stats"); JSONArray activeDays = stats.optJSONArray("activeDays");
      if (activeDays == null) { activeDays = new JSONArray(); put(stats, "activeDays", activeDays); }
      // Formats the date in the device's default time zone; Locale.US keeps the digits ASCII.
      String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
      boolean seen = false;
      for (int i = 0; i < activeDays.length(); i++) if (today.equals(activeDays.optString(i))) seen = true;
      // The profile is saved only the first time a new day is seen.
      if (!seen) { activeDays.put(today); save(); push(); }
      // Each page's drain result adds its lifted count, capped at 1000 per tab per tick, to the
      // total and to today's entry in days.
      for (Tab tab : tabs) if (tab.web != null) tab.web.evaluateJavascript("globalThis.__kindedHost?.drain()||{}", value -> { int lifted = obj(value).optInt("lifted"); if (lifted > 0) { lifted = Math.min(1000, lifted); put(stats, "total", stats.optLong("total") + lifted); JSONObject days = stats.optJSONObject("days"); String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); put(days, day, days.optInt(day) + lifted); save(); push(); } });
      if (++ticks % 160 == 0) sync(); handler.postDelayed(this, 1500);
    }
  };

  /**
   * Back closes an open panel first, then goes back in page history, then returns the tab to HOME.
   */
  @Override public void onBackPressed() { Tab tab = current(); if (panel) { panel = false; layout(); push(); } else if (tab.web != null && tab.web.canGoBack()) tab.web.goBack(); else go(tab, HOME); }
  /**
   * The two menu items are added only when the current tab's web page holds the focus, so a
   * selection in the address bar or the local UI gets none.
   */
  @Override public void onActionModeStarted(android.view.ActionMode mode) { super.onActionModeStarted(mode); if (current().web == null || !current().web.hasFocus()) return; mode.getMenu().add("Make this kinder").setOnMenuItemClickListener(item -> { selected("submit"); mode.finish(); return true; }); mode.getMenu().add("Say it kinder").setOnMenuItemClickListener(item -> { selected("helper"); mode.finish(); return true; }); }
  /**
   * The selection arrives as a JSON string literal, and wrapping it in brackets lets JSONArray
   * decode it. Submit drafts go in from, cut to 400 characters; helper drafts go in text, cut to
   * 1200. If anything fails, the panel opens with an empty draft.
   */
  private void selected(String action) { WebView view = current().web; if (view == null) return; view.evaluateJavascript("window.getSelection()?.toString()||''", value -> { try { String text = new JSONArray("[" + value + "]").optString(0); JSONObject draft = new JSONObject(); put(draft, action.equals("submit") ? "from" : "text", text.substring(0, Math.min(text.length(), action.equals("submit") ? 400 : 1200))); open(action, draft); } catch (Exception ignored) { open(action, new JSONObject()); } }); }
  /**
   * Removing all handler callbacks stops the tick and pending posts before the executor and
   * WebViews are shut down.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdownNow(); for (Tab tab : tabs) if (tab.web != null) tab.web.destroy(); if (ui != null) ui.destroy(); super.onDestroy(); }

  private class LocalBridge {
    /**
     * JavaScript interface calls arrive off the main thread, so parsing and command() are posted
     * to the handler. Null messages and messages over 50000 characters are ignored; a missing data
     * object becomes an empty one. A failed command gets its error as the reply.
     */
    @JavascriptInterface public void send(String message) { if (message == null || message.length() > 50000) return; handler.post(() -> { int id = 0; try { JSONObject envelope = new JSONObject(message); id = envelope.getInt("id"); command(id, envelope.getString("action"), envelope.optJSONObject("data") == null ? new JSONObject() : envelope.optJSONObject("data")); } catch (Exception error) { reply(id, null, error.getMessage()); } }); }
  }
}
