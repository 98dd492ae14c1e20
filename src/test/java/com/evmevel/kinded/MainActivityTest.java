/*
 * Runs MainActivity under Robolectric against a local HTTP backend and checks its behaviour end to
 * end through its own views and its bridge. One static server, started before any test, answers
 * each backend action from the answers map and logs every request it gets. Each test launches the
 * activity from the launcher intent and waits for the first list sync to succeed. Tests talk to
 * the app as the UI page does: messages go in through Start.send, and replies and state pushes are
 * read back from the scripts that RecordingWebView keeps for the UI WebView. Web page loads are
 * finished by calling the WebViewClient callbacks by hand.
 */
package com.evmevel.kinded;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity as its user does: its buttons, address bar, menu, Back key and the KindedNative bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
  /**
   * Default list the backend serves for a=list. It holds one well-formed swap, so a fresh launch
   * reports listCount 1.
   */
  static final String LIST = "{\"swaps\":[{\"id\":\"s1\",\"from\":\"stupid\",\"to\":\"unwise\"}],\"version\":3}";
  /**
   * Canned backend answers keyed by the a= action, each written as a three-digit status, a space,
   * then the body, e.g. "200 {...}". Static, so every test must reset it.
   */
  static final Map<String, String> answers = new HashMap<>();
  /**
   * One line per backend request: method, query and body. The server thread appends to it, so
   * every access locks on the list.
   */
  static final List<String> requests = new ArrayList<>();
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  MainActivity activity;
  LinearLayout root;
  /**
   * The local UI WebView that carries the KindedNative bridge, as opposed to the tab WebViews
   * beside it in pages().
   */
  WebView ui;
  /**
   * Last message id sent. JUnit builds a new instance for each test, so ids restart at 1 in every
   * test.
   */
  int serial = 0;

  // One backend for the whole run: MainActivity reads kinded.api once, when its class loads.
  @BeforeClass public static void backend() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/kinded/", exchange -> {
      // Pulls the action name out of the query, e.g. "a=me&u=abc" gives "me". If no a= is present,
      // replaceAll returns the whole query, which then finds no entry in answers.
      String query = exchange.getRequestURI().getQuery(), action = query.replaceAll(".*\\ba=(\\w+).*", "$1");
      // Builds entries such as "GET a=me&u=<uid> ". The trailing space comes from an empty body,
      // which is why the tests match on that exact string.
      synchronized (requests) { requests.add(exchange.getRequestMethod() + " " + query + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)); }
      // Unknown actions get "404 {}". The body starts at index 4, which skips the status digits
      // and the space after them.
      String answer = answers.getOrDefault(action, "404 {}"); byte[] body = answer.substring(4).getBytes(UTF_8);
      // Sends the exact body length, so the client reads a fixed-length body rather than a chunked
      // one.
      exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length); exchange.getResponseBody().write(body); exchange.close();
    });
    server.start();
    // The app reads this property to build its backend URLs, so it points at the server started
    // above.
    System.setProperty("kinded.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/kinded/");
  }

  @Before public void start() throws Exception {
    // answers and requests outlive each test, so the default list is restored and the log emptied
    // before launch. The first logged request is then always the launch sync.
    answers.clear(); answers.put("list", "200 " + LIST); synchronized (requests) { requests.clear(); }
    // Started from the manifest's launcher entry, as the home screen starts it.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evmevel.kinded");
    // Checks that the manifest's launcher entry resolves to MainActivity before the intent is used
    // to start it.
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    // setup() takes the activity through create, start and resume, as a real launch would.
    activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // The activity's own layout is the first child of the content frame. Its children are laid out
    // as rows: row 0 is the top bar, row 1 holds the pages, and row 2 is the bottom bar.
    root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Finds the UI WebView by its bridge rather than by position among the pages.
    ui = Start.ui(pages());
    // Waits for the launch-time list sync to come back. Until then state() may hold no sync
    // result, and tests that read requests.get(0) or listCount would race it.
    await(() -> state().getJSONObject("sync").optBoolean("ok"));
  }

  /**
   * The container that holds the UI WebView and one WebView for each tab that is showing a web
   * page.
   */
  ViewGroup pages() { return (ViewGroup) root.getChildAt(1); }
  /**
   * Index into a bar row. The tests use (0,0) to go back, (0,2) for the menu, (2,0) for home,
   * (2,1) for a new tab and (2,2) for the page panel.
   */
  View button(int row, int index) { return ((ViewGroup) root.getChildAt(row)).getChildAt(index); }
  /**
   * The address field sits between the back button and the menu button in the top bar.
   */
  EditText address() { return (EditText) button(0, 1); }
  static List<String> scripts(WebView view) { return ((RecordingWebView) Shadow.extract(view)).scripts; }
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  interface Check { boolean done() throws Exception; }
  /** Lets the main looper run until the background work that done waits for has come back. */
  static void await(Check done) {
    // Up to 400 rounds of about 10 ms each, so roughly four seconds. A check that throws, for
    // example because state() returned null before the first push, counts as not done, and the
    // retry comes without the sleep.
    for (int i = 0; i < 400; i++) { idle(); try { if (done.done()) return; Thread.sleep(10); } catch (Exception ignored) {} }
    fail("timed out");
  }

  /** The last state pushed to the UI page. */
  JSONObject state() throws Exception {
    // Every state push is evaluated as a script with this prefix, so state is read from the script
    // log rather than from any field of the app.
    List<String> all = scripts(ui); String prefix = "window.kindedReceive&&window.kindedReceive(";
    // Scans from the newest script backwards and cuts off the prefix and the final ")", so
    // "window.kindedReceive&&window.kindedReceive({...})" yields {...}. Returns null if no push
    // has been made yet.
    for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).startsWith(prefix)) return new JSONObject(all.get(i).substring(prefix.length(), all.get(i).length() - 1));
    return null;
  }
  /**
   * Matches the tab whose id equals state.active. Returns null if none matches, and throws if no
   * state has been pushed.
   */
  JSONObject tab() throws Exception { JSONObject state = state(); JSONArray tabs = state.getJSONArray("tabs"); for (int i = 0; i < tabs.length(); i++) if (tabs.getJSONObject(i).getInt("id") == state.getInt("active")) return tabs.getJSONObject(i); return null; }

  /** Sends a message through the bridge as the UI page does; returns its id. */
  int send(String action, String data) throws Exception {
    // data is pasted in as raw JSON. When it is null the "data" key is left out, e.g.
    // {"id":3,"action":"back"}. The idle lets any reply the app posts to the main looper run
    // before returning.
    Start.send(ui, "{\"id\":" + ++serial + ",\"action\":\"" + action + "\"" + (data == null ? "" : ",\"data\":" + data) + "}"); idle(); return serial;
  }
  /** The reply to id as [id, value, error], or null when none came. */
  JSONArray reply(int id) throws Exception { for (String script : scripts(ui)) if (script.startsWith("window.kindedReply(" + id + ",")) return new JSONArray("[" + script.substring(19, script.length() - 1) + "]"); return null; }
  /**
   * Waits until the reply script for this id appears. The arguments of
   * "window.kindedReply(3,{...},null)" are wrapped in brackets, so index 1 holds the value and
   * index 2 the error.
   */
  JSONArray call(String action, String data) throws Exception { int id = send(action, data); await(() -> reply(id) != null); return reply(id); }

  /** The WebView of the active tab, shown or not. */
  WebView page() throws Exception {
    // A tab whose main-frame load failed has its WebView hidden behind the UI page. In that case
    // any non-UI child is taken instead of requiring a visible one.
    for (int i = 0; i < pages().getChildCount(); i++) if (pages().getChildAt(i) != ui && (pages().getChildAt(i).getVisibility() == View.VISIBLE || tab().getString("error").length() > 0)) return (WebView) pages().getChildAt(i);
    return null;
  }
  /** Opens url in the current tab and finishes its load as the WebView would. */
  WebView load(String url) throws Exception {
    // The shadow WebView only records the url it is asked to load. The test therefore fires
    // onPageStarted and onPageFinished itself, so the app runs its load-finished path of history,
    // title and script injection.
    call("navigate", "{\"url\":\"" + url + "\"}"); WebView web = page(); WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, url, null); client.onPageFinished(web, url); idle(); return web;
  }
  /**
   * The app keeps its profile as JSON under "profile" in the "kinded" preferences, and the uid is
   * read from there.
   */
  String uid() throws Exception { return new JSONObject(activity.getSharedPreferences("kinded", Context.MODE_PRIVATE).getString("profile", "")).getString("uid"); }
  /**
   * Until onboarded is true, every address except home is refused. The adult age keeps the tests
   * out of the protected profile.
   */
  void onboard() throws Exception { call("settings", "{\"onboarded\":true,\"age\":\"adult\",\"name\":\"Ana\"}"); }
  /**
   * Minimal request for the WebViewClient hooks. Only the url and the main-frame flag vary; the
   * method is always GET, with a gesture and no headers.
   */
  static WebResourceRequest request(String url, boolean main) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return main; } public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; } public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  @Test public void launchStartsAtHomeWithDefaultsAndTheUiPage() throws Exception {
    // The UI page is loaded from the app's assets rather than from the network.
    assertEquals("file:///android_asset/ui/index.html", shadowOf(ui).getLastLoadedUrl());
    JSONObject state = state(), prefs = state.getJSONObject("prefs");
    assertTrue(prefs.getBoolean("on")); assertFalse(prefs.getBoolean("peek")); assertFalse(prefs.getBoolean("onboarded")); assertTrue(prefs.isNull("age"));
    assertEquals(1, state.getJSONArray("tabs").length()); assertEquals("kinded:home", tab().getString("url")); assertEquals(View.VISIBLE, ui.getVisibility());
    // LIST holds one swap, so listCount is 1. Request 0 is the launch sync, because start()
    // cleared the log before launch.
    assertEquals(1, state.getInt("listCount")); assertTrue(requests.get(0).startsWith("GET a=list"));
    // get(0) is the first script a new page receives. It must begin with adapter.js and end with
    // engine.js, so the adapter runs before the engine.
    onboard(); String script = scripts(load("https://example.com/")).get(0);
    assertTrue(script.startsWith(new String(activity.getAssets().open("shared/adapter.js").readAllBytes(), UTF_8)));
    assertTrue(script.endsWith(new String(activity.getAssets().open("shared/engine.js").readAllBytes(), UTF_8)));
  }

  @Test public void everyAddressButHomeIsRefusedUntilOnboarded() throws Exception {
    // Before onboarding, navigation is refused: the tab stays on home and no page WebView exists.
    call("navigate", "{\"url\":\"example.com\"}"); assertEquals("kinded:home", tab().getString("url")); assertNull(page());
    onboard(); assertEquals("Ana", state().getJSONObject("prefs").getString("name"));
    call("navigate", "{\"url\":\"example.com\"}"); assertEquals("https://example.com", shadowOf(page()).getLastLoadedUrl()); assertEquals(View.GONE, ui.getVisibility());
  }

  @Test public void addressBarOpensAddressesAndSearchesAndRefusesOtherSchemes() throws Exception {
    onboard();
    // Text that is not an address becomes a DuckDuckGo query, with the space encoded as "+".
    address().setText("kind words"); address().onEditorAction(EditorInfo.IME_ACTION_GO); idle();
    assertEquals("https://duckduckgo.com/?q=kind+words", shadowOf(page()).getLastLoadedUrl());
    // A script-scheme address is refused with a toast and does not load.
    address().setText("javascript:alert(1)"); address().onEditorAction(EditorInfo.IME_ACTION_GO); idle();
    assertEquals("Only http and https addresses can open.", ShadowToast.getTextOfLatestToast());
    // An address that carries user info is refused with an error at reply index 2. The tab keeps
    // the search it had.
    int id = send("navigate", "{\"url\":\"https://me@example.com/\"}");
    assertEquals("Invalid web address.", reply(id).getString(2));
    assertEquals("https://duckduckgo.com/?q=kind+words", tab().getString("url"));
  }

  @Test public void finishedLoadRecordsHistoryAndInjectsPrefsAndList() throws Exception {
    onboard(); load("https://a.example/"); WebView web = load("https://b.example/");
    JSONArray history = state().getJSONArray("history");
    // History is newest first: b.example, loaded second, comes before a.example.
    assertEquals("https://b.example/", history.getJSONObject(0).getString("url")); assertEquals("https://a.example/", history.getJSONObject(1).getString("url"));
    // The tab title asserted here equals the url, and loading has ended after onPageFinished.
    assertEquals("https://b.example/", tab().getString("title")); assertFalse(tab().getBoolean("loading"));
    String script = scripts(web).get(scripts(web).size() - 1);
    // The last script given to the page calls configure with the current prefs under "kinded" and
    // the whole list under "kindedList".
    assertTrue(script.contains("globalThis.__kindedHost.configure({\"kinded\":{\"on\":true") && script.contains("\"kindedList\":" + new JSONObject(LIST)));
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A failed subresource does not mark the tab; only main-frame failures count.
    client.onReceivedError(web, request("https://b.example/x.png", false), null); idle(); assertEquals("", tab().getString("error"));
    client.onReceivedError(web, request("https://b.example/", true), null); idle();
    // A main-frame failure sets the tab's error text, hides the page WebView and shows the UI page
    // in its place.
    assertEquals("This page could not open. Check the address or try again.", tab().getString("error")); assertEquals(View.VISIBLE, ui.getVisibility()); assertEquals(View.GONE, web.getVisibility());
    // A reload whose load then finishes clears the error and shows the page again.
    call("reload", null); client.onPageStarted(web, "https://b.example/", null); client.onPageFinished(web, "https://b.example/"); idle();
    assertEquals("", tab().getString("error")); assertEquals(View.VISIBLE, web.getVisibility()); assertEquals(View.GONE, ui.getVisibility());
  }

  @Test public void tabsOpenSelectCloseAndStopAtThirty() throws Exception {
    // The bottom bar's new-tab button adds a tab and makes it the active one.
    onboard(); button(2, 1).performClick(); idle();
    JSONArray tabs = state().getJSONArray("tabs"); assertEquals(2, tabs.length()); assertEquals(tabs.getJSONObject(1).getInt("id"), state().getInt("active"));
    call("selectTab", "{\"id\":" + tabs.getJSONObject(0).getInt("id") + "}"); assertEquals(tabs.getJSONObject(0).getInt("id"), state().getInt("active"));
    call("newTab", "{\"url\":\"example.org\"}"); assertEquals("https://example.org", tab().getString("url"));
    // Closing the active tab C leaves tab B active, not tab A, which had been selected before C
    // opened.
    call("closeTab", "{\"id\":" + tab().getInt("id") + "}"); assertEquals(2, state().getJSONArray("tabs").length()); assertEquals(tabs.getJSONObject(1).getInt("id"), state().getInt("active"));
    call("closeTab", "{\"id\":" + tabs.getJSONObject(0).getInt("id") + "}"); call("closeTab", "{\"id\":" + tabs.getJSONObject(1).getInt("id") + "}");
    // Closing every tab leaves one new home tab. Ids 1 to 3 are used up, so it gets id 4, which
    // shows ids are not reused.
    assertEquals(1, state().getJSONArray("tabs").length()); assertEquals(4, tab().getInt("id")); assertEquals("kinded:home", tab().getString("url"));
    WebView web = load("https://example.com/"); WebView.WebViewTransport transport = web.new WebViewTransport();
    // Returning true from onCreateWindow accepts the popup. The app fills the transport with a
    // WebView of its own, sent back through the message.
    assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport))); idle();
    WebView opened = transport.getWebView(); shadowOf(opened).getWebViewClient().onPageStarted(opened, "https://example.org/", null); idle();
    // The popup's WebView becomes a new active tab, and its url comes from onPageStarted.
    assertEquals(2, state().getJSONArray("tabs").length()); assertEquals("https://example.org/", tab().getString("url")); assertEquals(opened, page());
    for (int i = 0; i < 30; i++) button(2, 1).performClick();
    // Thirty clicks with two tabs open stop at 30 tabs, and the last refused click leaves the
    // toast.
    idle(); assertEquals(30, state().getJSONArray("tabs").length()); assertEquals("Close a tab before opening another.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backForwardReloadStopHomeAndTheBackKey() throws Exception {
    onboard(); WebView web = load("https://example.com/");
    // The bridge action, the back button and the Back key each call goBack while the page can go
    // back: three calls in all.
    shadowOf(web).setCanGoBack(true); call("back", null); button(0, 0).performClick(); activity.onBackPressed(); assertEquals(3, shadowOf(web).getGoBackInvocations());
    // Stop adds no reload, so only the reload action counts.
    call("reload", null); call("stop", null); assertEquals(1, shadowOf(web).getReloadInvocations());
    call("panel", "{\"open\":true}"); assertEquals(View.VISIBLE, ui.getVisibility());
    // With a panel open, Back closes the panel first and the page shows again without going back.
    activity.onBackPressed(); idle(); assertFalse(state().getBoolean("panel")); assertEquals(View.VISIBLE, web.getVisibility());
    shadowOf(web).setCanGoBack(false); activity.onBackPressed(); idle();
    // With no history left, Back returns the tab to home and destroys its WebView.
    assertEquals("kinded:home", tab().getString("url")); assertTrue(shadowOf(web).wasDestroyCalled()); assertEquals(View.VISIBLE, ui.getVisibility());
    // The bottom bar's home button also takes a loaded page back to home.
    load("https://example.com/"); button(2, 0).performClick(); idle(); assertEquals("kinded:home", tab().getString("url"));
  }

  @Test public void bookmarksToggleAndRemove() throws Exception {
    // Bookmarking the home tab adds nothing.
    onboard(); call("bookmark", null); assertEquals(0, state().getJSONArray("bookmarks").length());
    load("https://example.com/"); call("bookmark", null);
    assertEquals("https://example.com/", state().getJSONArray("bookmarks").getJSONObject(0).getString("url"));
    // A second bookmark on the same url removes it again, so the action works as a toggle.
    call("bookmark", null); assertEquals(0, state().getJSONArray("bookmarks").length());
    // Re-adds example.com, then removeBookmark drops it by url and keeps example.org.
    call("bookmark", null); load("https://example.org/"); call("bookmark", null); call("removeBookmark", "{\"url\":\"https://example.com/\"}");
    JSONArray bookmarks = state().getJSONArray("bookmarks"); assertEquals(1, bookmarks.length()); assertEquals("https://example.org/", bookmarks.getJSONObject(0).getString("url"));
    call("clearHistory", null); assertEquals(0, state().getJSONArray("history").length());
  }

  @Test public void settingsChangePrefsCleanTheNameAndReinjectPages() throws Exception {
    onboard(); WebView web = load("https://example.com/"); int before = scripts(web).size();
    // The name loses "_" and "!", and the cleaned text, 47 characters long, is cut to its first
    // 40: "AnaMaria the very long name that goes on".
    JSONObject prefs = call("settings", "{\"on\":false,\"peek\":true,\"name\":\"Ana_Maria! the very long name that goes on and on\"}").getJSONObject(1).getJSONObject("prefs");
    assertFalse(prefs.getBoolean("on")); assertTrue(prefs.getBoolean("peek")); assertEquals("AnaMaria the very long name that goes on", prefs.getString("name"));
    // A settings change pushes exactly one script to each open page, carrying the new prefs.
    assertEquals(before + 1, scripts(web).size()); assertTrue(scripts(web).get(before).contains("\"on\":false,\"peek\":true"));
    // A wrong type for "on" gives an error reply and leaves the stored prefs as they were.
    assertFalse(reply(send("settings", "{\"on\":\"yes\"}")).isNull(2)); assertFalse(state().getJSONObject("prefs").getBoolean("on"));
  }

  @Test public void getProOpensItsPageWithTheUid() throws Exception {
    onboard(); call("getPro", null);
    // getPro opens its page in a new, second tab. The address carries the profile uid as u.
    assertEquals(2, state().getJSONArray("tabs").length()); assertEquals("https://backend.example/kinded/pro/?u=" + uid(), shadowOf(page()).getLastLoadedUrl());
  }

  @Test public void protectedProfileAllowsOnlyItsHostsAndRefusesPro() throws Exception {
    onboard(); WebView other = load("https://example.com/"); call("newTab", "{\"url\":\"https://pbskids.org/\"}");
    // Once under18 is set, a later request for adult does not change it.
    call("settings", "{\"age\":\"under18\"}"); call("settings", "{\"age\":\"adult\"}"); assertEquals("under18", state().getJSONObject("prefs").getString("age"));
    // Tabs outside the allowed hosts go back to home and their WebView is destroyed, while the
    // pbskids.org tab stays open.
    JSONArray tabs = state().getJSONArray("tabs"); assertEquals("kinded:home", tabs.getJSONObject(0).getString("url")); assertTrue(shadowOf(other).wasDestroyCalled());
    assertEquals("https://pbskids.org/", tabs.getJSONObject(1).getString("url"));
    // Another host, plain http on an allowed host, and a host that only ends with the allowed name
    // are all refused, and the tab keeps its url.
    for (String url : new String[]{"https://example.com/", "http://pbskids.org/", "https://notpbskids.org/"}) { call("navigate", "{\"url\":\"" + url + "\"}"); assertEquals("https://pbskids.org/", tab().getString("url")); }
    call("navigate", "{\"url\":\"https://www.spaceplace.nasa.gov/\"}"); WebView web = page(); WebViewClient client = shadowOf(web).getWebViewClient();
    // Off-list subresources get a 403 answer, while a subdomain of an allowed host gets null,
    // which lets the WebView load it.
    assertEquals(403, client.shouldInterceptRequest(web, request("https://tracker.example/x.js", false)).getStatusCode()); assertNull(client.shouldInterceptRequest(web, request("https://kids.pbskids.org/a.js", false)));
    // true means the app takes over the main-frame navigation, so the WebView does not open
    // example.com.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/", true)));
    // getPro is refused with an error and no tab is opened.
    assertEquals("Purchases are off in the protected profile.", reply(send("getPro", null)).getString(2)); assertEquals(2, state().getJSONArray("tabs").length());
  }

  @Test public void listSyncKeepsWellFormedSwapsAndKeepsTheOldListOnFailure() throws Exception {
    onboard(); WebView web = load("https://example.com/"); int before = scripts(web).size();
    // A body without a swaps array fails the sync, and the earlier single-swap list stays in use.
    answers.put("list", "200 {\"items\":[]}"); call("sync", null); await(() -> !state().getJSONObject("sync").getBoolean("ok")); assertEquals(1, state().getInt("listCount"));
    String longText = "x".repeat(401);
    // The answer mixes valid swaps with an id of 101 characters, a from of 401 characters, a to of
    // 802 characters, a bare number and the short pair "b".
    answers.put("list", "200 {\"swaps\":[{\"id\":\"a\",\"from\":\"mean\",\"to\":\"kind\"},{\"id\":\"" + "i".repeat(101) + "\",\"from\":\"mean\",\"to\":\"kind\"},{\"id\":\"b\",\"from\":\"hi\",\"to\":\"hello\"},"
      + "{\"id\":\"c\",\"from\":\"" + longText + "\",\"to\":\"kind\"},{\"id\":\"d\",\"from\":\"mean\",\"to\":\"" + longText + longText + "\"},7,{\"id\":\"e\",\"from\":\"rude\",\"to\":\"\"}],\"note\":\"kept\"}");
    // Only swaps a and e survive, so listCount is 2. Keys other than swaps, such as note, are
    // passed on as given.
    call("sync", null); await(() -> state().getJSONObject("sync").getBoolean("ok")); assertEquals(2, state().getInt("listCount"));
    assertTrue(scripts(web).get(before).contains("\"kindedList\":{\"swaps\":[{\"id\":\"a\",\"from\":\"mean\",\"to\":\"kind\"},{\"id\":\"e\",\"from\":\"rude\",\"to\":\"\"}],\"note\":\"kept\"}"));
    // A 500 answer marks the sync offline, but the two downloaded swaps remain.
    answers.put("list", "500 {}"); call("sync", null); await(() -> !state().getJSONObject("sync").getBoolean("ok"));
    assertEquals("Offline. Your downloaded list still works.", state().getJSONObject("sync").getString("error")); assertEquals(2, state().getInt("listCount"));
  }

  @Test public void tickMarksTheDayActiveAndAddsDrainedSwapsCapped() throws Exception {
    onboard(); WebView web = load("https://example.com/"); String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    // After 1.5 s the tick asks the page to drain its counts and marks today as an active day.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals("globalThis.__kindedHost?.drain()||{}", shadowOf(web).getLastEvaluatedJavascript()); assertEquals(today, state().getJSONObject("stats").getJSONArray("activeDays").getString(0));
    // Each drain is answered by hand through the callback of the last evaluated script.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"lifted\":1500}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"lifted\":7}");
    // 1500 lifted in one tick counts as 1000; adding 7 from the next tick gives 1007. Both ticks
    // fall on the same day, so activeDays keeps one entry.
    JSONObject stats = state().getJSONObject("stats"); assertEquals(1007, stats.getLong("total")); assertEquals(1007, stats.getJSONObject("days").getInt(today)); assertEquals(1, stats.getJSONArray("activeDays").length());
  }

  @Test public void backendCallsAnswerThroughTheBridge() throws Exception {
    answers.put("me", "200 {\"uid\":\"x\",\"pro\":false,\"submitted\":1}"); answers.put("submit", "200 {\"id\":\"u1\"}"); answers.put("kinder", "200 {\"text\":\"that was unwise\"}");
    // Index 1 because index 0 is the launch sync. A GET carries the uid as u and has an empty
    // body.
    assertEquals(1, call("me", null).getJSONObject(1).getInt("submitted")); assertEquals(1, state().getJSONObject("me").getInt("submitted")); assertEquals("GET a=me&u=" + uid() + " ", requests.get(1));
    assertEquals("u1", call("submit", "{\"from\":\"stupid\",\"to\":\"unwise\"}").getJSONObject(1).getString("id"));
    // The submit body is the sent draft with u added, and it follows the "POST a=submit " prefix
    // of the log entry.
    assertEquals(new JSONObject("{\"from\":\"stupid\",\"to\":\"unwise\",\"u\":\"" + uid() + "\"}").toString(), new JSONObject(requests.get(2).substring(13)).toString());
    // The helper action reaches the backend as the POSTed action kinder.
    assertEquals("that was unwise", call("helper", "{\"text\":\"that was stupid\",\"voice\":\"warm\"}").getJSONObject(1).getString("text")); assertTrue(requests.get(3).startsWith("POST a=kinder {"));
    // 1201 characters are refused before any request, so the log stays at four entries.
    assertEquals("Text is too long.", call("helper", "{\"text\":\"" + "a".repeat(1201) + "\"}").getString(2)); assertEquals(4, requests.size());
    // A failed backend call reports its HTTP status in the error text.
    answers.put("report", "500 {}"); assertEquals("Kinded could not answer (500).", call("report", "{\"id\":\"s1\"}").getString(2));
  }

  /** Sends action, answers its document picker with file (canceled when null) and returns the reply. */
  JSONArray pick(String action, String type, File file) throws Exception {
    // Each picker action starts a document picker for a result, and its MIME type must match the
    // expected one.
    int id = send(action, null); Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent; assertEquals(type, picker.getType());
    // Answers the picker with RESULT_OK and the file's URI, or with RESULT_CANCELED and no data.
    shadowOf(activity).receiveResult(picker, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, file == null ? null : new Intent().setData(Uri.fromFile(file))); return reply(id);
  }
  /**
   * A fresh file in the rule's temporary folder, removed after the test.
   */
  File file(String text) throws Exception { File file = folder.newFile(); Files.write(file.toPath(), text.getBytes(UTF_8)); return file; }

  @Test public void backupExportsAndImportsIdentityAndBookmarks() throws Exception {
    File backup = file(""); assertTrue(pick("export", "application/json", backup).getJSONObject(1).getBoolean("ok"));
    // The backup is marked version 1 and holds uid and prefs but no history.
    JSONObject saved = new JSONObject(new String(Files.readAllBytes(backup.toPath()), UTF_8)); assertEquals(1, saved.getInt("kindedBackup")); assertTrue(saved.has("uid") && saved.has("prefs") && !saved.has("history"));
    // A canceled picker gives canceled in the reply value instead of an error.
    assertTrue(pick("export", "application/json", null).getJSONObject(1).getBoolean("canceled"));
    // A uid such as "SHORT" is refused as not valid.
    assertEquals("No valid Kinded identity found.", pick("importIdentity", "application/json", file("{\"uid\":\"SHORT\"}")).getString(2));
    // The identity may also come under the kindedUid key; this 20-character value is accepted.
    assertTrue(pick("importIdentity", "application/json", file("{\"kindedUid\":\"0123456789abcdef0123\"}")).getJSONObject(1).getBoolean("ok"));
    // The next backend call uses the imported uid.
    answers.put("me", "200 {}"); call("me", null); assertTrue(requests.get(1).startsWith("GET a=me&u=0123456789abcdef0123 "));
    // Mixed-case tags, an &amp; entity, a script link, a newline inside a link and an ftp link.
    String html = "<DL><DT><A HREF=\"https://example.com/a?x=1&amp;y=2\">Tom &amp; Jo</A>\n<DT><a href='javascript:alert(1)'>x</a><a href=\"http://example.org/\">\nOld</a><a href=\"ftp://f.example/\">f</a>";
    // Only the https and http links count. The script and ftp links are dropped, giving 2.
    assertEquals(2, pick("importBookmarks", "text/html", file(html)).getJSONObject(1).getInt("count"));
    // Entities are decoded in both url and title, and bookmarks keep the file's order.
    JSONArray bookmarks = state().getJSONArray("bookmarks"); assertEquals("https://example.com/a?x=1&y=2", bookmarks.getJSONObject(0).getString("url")); assertEquals("Tom & Jo", bookmarks.getJSONObject(0).getString("title")); assertEquals("http://example.org/", bookmarks.getJSONObject(1).getString("url"));
  }

  @Test public void clearSiteDataAndCopy() throws Exception {
    // clearSiteData removes cookies set for sites.
    android.webkit.CookieManager.getInstance().setCookie("https://example.com", "a=b"); call("clearSiteData", null); assertNull(android.webkit.CookieManager.getInstance().getCookie("https://example.com"));
    // copy puts the text on the system clipboard as its first item.
    call("copy", "{\"text\":\"that was unwise\"}"); assertEquals("that was unwise", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void confirmedDownloadGoesToDownloadManagerAndIsListed() throws Exception {
    onboard(); WebView web = load("https://example.com/");
    // A download over plain http is refused with a toast and no dialog.
    shadowOf(web).getDownloadListener().onDownloadStart("http://example.com/a.pdf", "agent", null, "application/pdf", 10); assertEquals("Download blocked.", ShadowToast.getTextOfLatestToast());
    shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf", "agent", null, "application/pdf", 10);
    // An https download asks first, and only the positive button hands it to DownloadManager.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
    assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    // The listed name is the last path segment of the url.
    JSONObject item = state().getJSONArray("downloads").getJSONObject(0); assertEquals("report.pdf", item.getString("name")); assertEquals("Handed to Android Downloads", item.getString("status"));
  }

  @Test public void fileChooserIsAnsweredOnce() throws Exception {
    onboard(); WebView web = load("https://example.com/"); List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(); Uri file = Uri.fromFile(file(""));
    // A second chooser request while one is pending answers the first callback with null straight
    // away.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, first::add, null); shadowOf(web).getWebChromeClient().onShowFileChooser(web, second::add, null);
    assertEquals(1, first.size()); assertNull(first.get(0));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent; assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // The picked file goes only to the second callback; the first is not called again.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file)); assertEquals(file, second.get(0)[0]); assertEquals(1, first.size());
  }

  @Test public void selectionMenuOpensSubmitAndHelperWithTheSelection() throws Exception {
    RoboMenu menu = new RoboMenu(activity);
    ActionMode mode = new ActionMode() {
      public void setTitle(CharSequence title) {} public void setTitle(int id) {} public void setSubtitle(CharSequence title) {} public void setSubtitle(int id) {}
      public void setCustomView(View view) {} public void invalidate() {} public void finish() {} public Menu getMenu() { return menu; }
      public CharSequence getTitle() { return null; } public CharSequence getSubtitle() { return null; } public View getCustomView() { return null; } public MenuInflater getMenuInflater() { return null; }
    };
    // With no web page open, the selection menu gets no items.
    activity.onActionModeStarted(mode); assertEquals(0, menu.size());
    onboard(); WebView web = load("https://example.com/");
    // The touch that selects text focuses the page; Robolectric's WebView turns requestFocus down, so
    // the focus is given as View.requestFocus gives it.
    Method focus = View.class.getDeclaredMethod("handleFocusGainInternal", int.class, Rect.class); focus.setAccessible(true); focus.invoke(web, View.FOCUS_DOWN, null);
    // With a focused web page, the app adds its own items first in the menu.
    activity.onActionModeStarted(mode); assertEquals("Make this kinder", menu.getItem(0).getTitle());
    ((RoboMenuItem) menu.getItem(0)).click(); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"you are stupid\""); idle();
    assertEquals("submit", state().getString("openPanel")); assertEquals("you are stupid", state().getJSONObject("draft").getString("from")); assertEquals(View.VISIBLE, ui.getVisibility());
    ((RoboMenuItem) menu.getItem(1)).click(); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + "b".repeat(1300) + "\""); idle();
    // 1300 selected characters are cut to 1200 for the helper draft.
    assertEquals("helper", state().getString("openPanel")); assertEquals(1200, state().getJSONObject("draft").getString("text").length());
  }

  @Test public void menuAndKindedButtonOpenPanelsTabsAndBookmark() throws Exception {
    onboard(); load("https://example.com/"); button(2, 1).performClick(); idle();
    // The menu's first item shows the tab count, here 2.
    button(0, 2).performClick(); AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog(); assertEquals("Tabs (2)", shadowOf(menu).getItems()[0]);
    // Item 0 lists the tabs, and picking the first one selects the example.com tab.
    shadowOf(menu).clickOnItem(0); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); idle(); assertEquals("https://example.com/", tab().getString("url"));
    // Item 5 bookmarks the current page.
    button(0, 2).performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); idle(); assertEquals(1, state().getJSONArray("bookmarks").length());
    // Item 6 opens the library panel and shows the panel.
    button(0, 2).performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6); idle(); assertEquals("library", state().getString("openPanel")); assertTrue(state().getBoolean("panel"));
    // The bottom bar's third button opens the page panel.
    button(2, 2).performClick(); idle(); assertEquals("page", state().getString("openPanel"));
    // The neutral button of the tabs list leaves a single tab.
    button(0, 2).performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle();
    assertEquals(1, state().getJSONArray("tabs").length());
  }

  @Test public void pagePanelAsksThePageWhatWasSwapped() throws Exception {
    // On the home tab, page answers an empty array without asking any page.
    assertEquals(0, call("page", null).getJSONArray(1).length());
    onboard(); WebView web = load("https://example.com/"); int id = send("page", null);
    assertEquals("globalThis.__kindedHost?.page()||[]", shadowOf(web).getLastEvaluatedJavascript());
    // The page's answer is parsed and returned as the reply value.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("[{\"id\":\"s1\",\"from\":\"stupid\",\"to\":\"unwise\",\"count\":2}]"); assertEquals(2, reply(id).getJSONArray(1).getJSONObject(0).getInt("count"));
    // A null answer from the page becomes an empty array.
    id = send("page", null); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null"); assertEquals(0, reply(id).getJSONArray(1).length());
  }
}
