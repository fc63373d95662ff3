/*
 * Each test launches HybridActivity under Robolectric with the Host.Page shadow, against a
 * StandInServer that serves a fresh temporary folder laid out as host directory, then path. Tests
 * write the health answer or the update files with put() before launch. They then drive the
 * WebView clients through Host and read the results from shadows, SharedPreferences and the
 * answers list. stop() waits for the app's threads before the server goes down.
 */
package cn.ralvivik.app.hybridtrial;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** One test a job, through HybridActivity with the real manifest, bundle and stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class HybridActivityTest {
  /**
   * The bundle entry page; when the probe does not plainly succeed, its outcome is added as a
   * reason query.
   */
  private static final String ENTRY = "https://recipes.example/__android_bundle__/index.html";
  /** The start's default health answer, compatible with the bundled versions.json. */
  private static final Path COMPATIBLE = Paths.get("stubs/serve/recipes.example/api/v1/health");
  /**
   * The status text expected when the update check ends without a usable update.
   */
  private static final String UNFINISHED = "内置资源 · 更新检查未完成，继续使用本机资源";

  /**
   * Folder that the server serves; its first path segment is the host name, as in
   * recipes.example/api/v1/health.
   */
  @Rule public TemporaryFolder served = new TemporaryFolder();
  private StandInServer server;
  /**
   * Each chooser callback adds one entry, so answers.get(n) is the result of the nth chooser and
   * may be null.
   */
  private final List<Uri[]> answers = new ArrayList<>();

  @Before
  public void serve() throws Exception {
    server = new StandInServer(served.getRoot().toPath());
  }

  @After
  public void stop() throws InterruptedException {
    // Lets the probe and update threads finish before the server stops; server is null when a test
    // has already stopped it.
    Host.settle();
    if (server != null) server.stop();
  }

  private void put(String path, byte[] body) throws IOException {
    Path file = served.getRoot().toPath().resolve(path);
    // Creates the parent directories so that a nested host path can be written in one call.
    Files.createDirectories(file.getParent());
    Files.write(file, body);
  }

  private void health(String json) throws IOException {
    put("recipes.example/api/v1/health", json.getBytes(UTF_8));
  }

  private static HybridActivity launch() {
    // setup() runs create through visible; launchShowsTheCheckingScreen uses create() alone.
    return Robolectric.buildActivity(HybridActivity.class).setup().get();
  }

  private static String entryUrl() throws InterruptedException {
    // Each call launches a new activity, so every health file written before it gets its own
    // probe.
    return shadowOf(Host.page(launch())).getLastLoadedUrl();
  }

  private static SharedPreferences state(Activity activity) {
    // The same preferences in which ResourceUpdater keeps its active, pending and awaitingReady
    // keys.
    return activity.getSharedPreferences("signed-web-resources", Activity.MODE_PRIVATE);
  }

  /**
   * Always asks for images; capture switches between the camera and the picker.
   */
  private static WebChromeClient.FileChooserParams params(boolean capture) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    };
  }

  @Test
  public void launchShowsTheCheckingScreen() {
    // Only create() runs, so the screen is still the checking layout: a text line, and the button
    // that localButtonOpensAtOnceAndDropsTheProbe clicks.
    HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).create().get();
    ViewGroup screen = (ViewGroup) Host.screen(activity);
    assertFalse(activity.isFinishing());
    assertEquals(2, screen.getChildCount());
    assertEquals("正在检查云端连接与客户端版本…", ((TextView) screen.getChildAt(0)).getText().toString());
    assertEquals("先使用本机配方库与换算", ((TextView) screen.getChildAt(1)).getText().toString());
  }

  @Test
  public void probeOutcomePicksTheEntryPage() throws Exception {
    // The compatible file gives the plain entry; each later case writes a different health answer
    // before the next launch.
    health(Files.readString(COMPATIBLE));
    assertEquals(ENTRY, entryUrl());
    // Raising 0.7.7 to 0.7.8 in the same answer makes it incompatible.
    health(Files.readString(COMPATIBLE).replace("0.7.7", "0.7.8"));
    assertEquals(ENTRY + "?reason=incompatible", entryUrl());
    health("{\"ok\":false}");
    assertEquals(ENTRY + "?reason=unreachable", entryUrl());
    // An ok answer padded with 16,400 characters is treated as unreachable, the same as a failed
    // one.
    health("{\"ok\":true,\"pad\":\"" + "x".repeat(16_400) + "\"}");
    assertEquals(ENTRY + "?reason=unreachable", entryUrl());
    // A missing file and a stopped server also give unreachable.
    Files.delete(served.getRoot().toPath().resolve("recipes.example/api/v1/health"));
    assertEquals(ENTRY + "?reason=unreachable", entryUrl());
    server.stop();
    // Cleared so that stop() does not stop the server a second time.
    server = null;
    assertEquals(ENTRY + "?reason=unreachable", entryUrl());
  }

  @Test
  public void localButtonOpensAtOnceAndDropsTheProbe() throws Exception {
    health(Files.readString(COMPATIBLE));
    // With create() alone, the probe is still running when the button is clicked.
    HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).create().get();
    ((ViewGroup) Host.screen(activity)).getChildAt(1).performClick();
    // The page appears at once and opens as unreachable, without waiting for the probe.
    WebView page = (WebView) Host.screen(activity);
    assertEquals(ENTRY + "?reason=unreachable", shadowOf(page).getLastLoadedUrl());
    // After the probe finishes, the same WebView stays and its URL is unchanged, so the late
    // answer is dropped.
    Host.settle();
    assertSame(page, Host.screen(activity));
    assertEquals(ENTRY + "?reason=unreachable", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void servesListedBundleFilesOnly() throws Exception {
    HybridActivity activity = launch();
    WebView page = Host.page(activity);
    WebViewClient client = shadowOf(page).getWebViewClient();
    // The entry is answered from the APK's bundle/app/index.html, as text/html.
    WebResourceResponse index = client.shouldInterceptRequest(page, Host.request(ENTRY, true));
    assertEquals("text/html", index.getMimeType());
    assertArrayEquals(activity.getAssets().open("bundle/app/index.html").readAllBytes(),
        index.getData().readAllBytes());
    // Requests on the bundle host that are not served (cache.js, an encoded ../ escape, and a path
    // outside the bundle) each get an empty 404 instead of going to the network.
    for (String missing : new String[] {"https://recipes.example/__android_bundle__/cache.js",
        "https://recipes.example/__android_bundle__/%2e%2e/versions.json",
        "https://recipes.example/assets/v07-public/v07-app.css"}) {
      WebResourceResponse response = client.shouldInterceptRequest(page, Host.request(missing, true));
      assertEquals(missing, 404, response.getStatusCode());
      assertEquals(0, response.getData().readAllBytes().length);
    }
    // Another host, plain http and a non-bundle API path return null, which leaves the WebView to
    // load them itself.
    for (String network : new String[] {"https://resources.example/__android_bundle__/index.html",
        "http://recipes.example/__android_bundle__/index.html", "https://recipes.example/api/v1/health"}) {
      assertNull(network, client.shouldInterceptRequest(page, Host.request(network, true)));
    }
  }

  @Test
  public void linksStayInTheAppOpenOutsideOrAreBlocked() throws Exception {
    HybridActivity activity = launch();
    WebView page = Host.page(activity);
    WebViewClient client = shadowOf(page).getWebViewClient();
    // false lets the WebView load the link itself: a bundle page in the main frame, or any
    // subframe request.
    assertFalse(client.shouldOverrideUrlLoading(page,
        Host.request("https://recipes.example/__android_bundle__/offline.html", true)));
    assertFalse(client.shouldOverrideUrlLoading(page, Host.request("https://example.org/ad", false)));
    // An off-site https link in the main frame is taken over and sent out as an ACTION_VIEW
    // intent.
    assertTrue(client.shouldOverrideUrlLoading(page, Host.request("https://example.org/a", true)));
    Intent external = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    assertEquals("https://example.org/a", external.getDataString());
    // intent: URLs are consumed without starting anything.
    assertTrue(client.shouldOverrideUrlLoading(page, Host.request("intent://a#Intent;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // From here on, Robolectric throws when no activity resolves an intent, so the http link ends
    // in the toast checked below.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(page, Host.request("http://example.org/", true)));
    assertEquals("无法打开外部链接", ShadowToast.getTextOfLatestToast());
    // Navigating to the entry page again goes back to the checking screen and ends with a
    // different WebView.
    assertTrue(client.shouldOverrideUrlLoading(page, Host.request(ENTRY, true)));
    assertTrue(Host.screen(activity) instanceof LinearLayout);
    assertNotSame(page, Host.page(activity));
  }

  @Test
  public void statusGoesIntoThePageAndReadyMarksResources() throws Exception {
    HybridActivity activity = launch();
    WebView page = Host.page(activity);
    // Settling first lets the update check finish, so the status read below is its final one.
    Host.settle();
    state(activity).edit().putBoolean("awaitingReady", true).commit();
    // onPageFinished evaluates the status script that Host.status() then reads.
    shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
    assertEquals(UNFINISHED, Host.status());
    // The callback of the last evaluated script reports readiness: "false" leaves awaitingReady
    // set even after 500 ms, and "true" clears it.
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(state(activity).getBoolean("awaitingReady", false));
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(state(activity).getBoolean("awaitingReady", true));
  }

  @Test
  public void updateRefusesAManifestNotSignedByTheEmbeddedKey() throws Exception {
    // An archive and a latest.json that are correct in every field but signed with Forged's key,
    // placed at the update host's paths.
    byte[] archive = Forged.zip(Forged.files());
    String prefix = "resources.example" + BuildConfig.UPDATE_PREFIX;
    put(prefix + "latest.json", Forged.envelope(20, archive));
    put(prefix + "web-20-" + SignedResourceSecurity.sha256(archive) + ".zip", archive);
    HybridActivity activity = launch();
    WebView page = Host.page(activity);
    Host.settle();
    // The status stays unfinished, and nothing is staged as pending.
    shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
    assertEquals(UNFINISHED, Host.status());
    assertFalse(state(activity).contains("pending"));
  }

  /** One test for both, as FileProvider keeps its roots for the process and each test has its own. */
  @Test
  public void cameraPhotoReachesThePageAndNoPhotoGivesNull() throws Exception {
    HybridActivity activity = launch();
    WebView page = Host.page(activity);
    WebChromeClient chrome = shadowOf(page).getWebChromeClient();
    // Returning true keeps the callback for later; the capture intent carries a FileProvider
    // content URI for the photo.
    assertTrue(chrome.onShowFileChooser(page, answers::add, params(true)));
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertTrue(output.toString(),
        output.toString().startsWith("content://cn.ralvivik.app.preview.photo/material_camera/photo-"));
    // Writes three bytes, as a camera would, before RESULT_OK arrives with no data.
    try (OutputStream photo = activity.getContentResolver().openOutputStream(output)) {
      photo.write(new byte[] {1, 2, 3});
    }
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, answers.get(0));
    // A camera that reports OK without writing the photo.
    chrome.onShowFileChooser(page, answers::add, params(true));
    // Opening a second chooser leaves the three bytes of the first delivered photo intact.
    try (InputStream delivered = activity.getContentResolver().openInputStream(output)) {
      assertEquals(3, delivered.readAllBytes().length);
    }
    // The new capture writes nothing, so RESULT_OK alone yields null and a toast.
    capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    assertNull(answers.get(1));
    assertEquals("相机没有返回照片，请重拍或从相册选择。", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pickerPassesContentUrisAndCancelGivesNull() throws Exception {
    HybridActivity activity = launch();
    WebView page = Host.page(activity);
    WebChromeClient chrome = shadowOf(page).getWebChromeClient();
    chrome.onShowFileChooser(page, answers::add, params(false));
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    // Of a content URI and a file URI, only the content URI reaches the page.
    ClipData chosen = ClipData.newRawUri("photo", Uri.parse("content://media/1"));
    chosen.addItem(new ClipData.Item(Uri.parse("file:///sdcard/2.jpg")));
    Intent result = new Intent();
    result.setClipData(chosen);
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
    assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, answers.get(0));
    chrome.onShowFileChooser(page, answers::add, params(false));
    pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A cancelled picker still answers, with null.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(1));
  }

  @Test
  public void backAsksThePageFirst() throws Exception {
    // On the checking screen, back moves the task to the back.
    HybridActivity checking = Robolectric.buildActivity(HybridActivity.class).create().get();
    checking.onBackPressed();
    assertTrue(shadowOf(checking).isTaskMovedToBack());
    HybridActivity activity = launch();
    WebView page = Host.page(activity);
    activity.onBackPressed();
    // Once a page is shown, back first evaluates HybridBackNavigation.SCRIPT and acts on its
    // JSON-quoted answer; "handled" does nothing more.
    assertEquals(HybridBackNavigation.SCRIPT, shadowOf(page).getLastEvaluatedJavascript());
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
    activity.onBackPressed();
    shadowOf(page).setCanGoBack(true);
    // "fallback" goes back once in WebView history when it can, and keeps the task in front.
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"fallback\"");
    assertEquals(1, shadowOf(page).getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.onBackPressed();
    // "root" moves the task to the back.
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  private static List<Integer> margins(WebView page) {
    // Order is left, top, right, bottom.
    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) page.getLayoutParams();
    return List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
  }

  @Test
  public void insetsBecomeMarginsAndAConfigurationChangeReappliesThem() throws Exception {
    ActivityController<HybridActivity> controller = Robolectric.buildActivity(HybridActivity.class).setup();
    WebView page = Host.page(controller.get());
    // Android 15 lays out a targetSdk 35 app edge to edge; Robolectric's window doesn't by itself.
    controller.get().getWindow().setDecorFitsSystemWindows(false);
    // System bars of 1, 2, 3, 4 and a keyboard bottom of 40 give margins 1, 2, 3, 40: the
    // keyboard's 40 takes the bottom in place of the bars' 4.
    page.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 40)).build());
    assertEquals(List.of(1, 2, 3, 40), margins(page));
    Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // The activity keeps the same WebView through the orientation change.
    controller.configurationChange(turned);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertSame(page, Host.screen(controller.get()));
    // The insets are applied again after the change, and here that brings every margin to zero.
    assertEquals(List.of(0, 0, 0, 0), margins(page));
  }
}
