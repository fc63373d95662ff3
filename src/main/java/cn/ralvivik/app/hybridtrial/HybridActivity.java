/*
 * Runs a bundled web app in a WebView under a virtual HTTPS origin, serving only allowlisted local
 * files for two path prefixes. onCreate prepares ResourceUpdater, loads the allowlist and expected
 * versions, builds the asset loader, then starts two background threads. One probes the server's
 * health endpoint, and its result picks which entry URL the WebView loads. The other stages
 * resource updates and writes their status into the page. Two generation counters let late
 * callbacks from probes, page polls and back requests see that they are stale and do nothing.
 * System back asks the page first, then falls back to WebView history.
 */
package cn.ralvivik.app.hybridtrial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewAssetLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class HybridActivity extends Activity {
  /**
   * Virtual origin: the asset loader answers only HTTPS requests for this domain, while the health
   * probe contacts the same host over the real network.
   */
  private static final String HOST = "recipes.example";
  private static final String ENTRY =
      "https://" + HOST + "/__android_bundle__/index.html";
  /**
   * pollResourceReady only polls pages whose URL starts with ENTRY or this offline entry.
   */
  private static final String OFFLINE_ENTRY =
      "https://" + HOST + "/__android_bundle__/offline.html";
  private WebViewAssetLoader assetLoader;
  private ResourceUpdater resourceUpdater;
  /**
   * Parsed versions.json. compatibleHealth reads keys from it with getString, so a missing key
   * throws JSONException, and checkHealth reports that as unreachable.
   */
  private JSONObject expectedVersions;
  /**
   * Maps a canonical request path with a leading slash to the name passed to resourceUpdater.open.
   * Only keys present here are served.
   */
  private final Map<String, String> bundledFiles = new HashMap<>();
  private WebView browser;
  /**
   * True while a back-navigation script is pending, so further back presses are dropped until its
   * result arrives.
   */
  private boolean backInFlight = false;
  private int healthCheckGeneration = 0;
  /**
   * Incremented in onPageStarted. Pending ready polls and back results compare their captured
   * value against it.
   */
  private int resourcePageGeneration = 0;
  private final MaterialPhotoPicker photoPicker = new MaterialPhotoPicker(this);

  /**
   * Every line of allowlist.txt must start with "/" and contain no "..", backslash, "?" or "#". An
   * empty line also fails, and any bad line aborts the load. "/__android_bundle__/index.html" maps
   * to "app/index.html", and "/assets/v07-public/a.webp" maps to "assets/v07-public/a.webp". A
   * duplicate line overwrites the same key.
   */
  private void readAllowlist() throws IOException {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(resourceUpdater.open("allowlist.txt"), "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (!line.startsWith("/")
            || line.contains("..")
            || line.contains("\\")
            || line.contains("?")
            || line.contains("#")) {
          throw new IOException("Invalid bundled path");
        }
        bundledFiles.put(
            line,
            line.startsWith("/__android_bundle__/")
                ? "app/" + line.substring("/__android_bundle__/".length())
                : line.substring(1));
      }
    }
    try (InputStream stream = resourceUpdater.open("versions.json")) {
      byte[] bytes = new byte[2048];
      int total = 0;
      int read;
      // Fills the 2048-byte buffer until it is full or the stream ends.
      while (total < bytes.length
          && (read = stream.read(bytes, total, bytes.length - total)) > 0) {
        total += read;
      }
      // Rejects an empty file, and rejects any file with a byte beyond 2048, so versions.json must
      // be 1 to 2048 bytes long.
      if (total <= 0 || stream.read() != -1) {
        throw new IOException("Invalid bundle versions");
      }
      expectedVersions = new JSONObject(new String(bytes, 0, total, "UTF-8"));
    } catch (JSONException error) {
      // Rewrapped so onCreate handles a single failure type.
      throw new IOException("Invalid bundle versions", error);
    }
  }

  /**
   * Replaces the screen with a plain status view. The local-library button is always present; the
   * retry and download buttons are optional. savedState is only handed back to checkHealth by the
   * retry button.
   */
  private void showStatus(
      String message, boolean canRetry, boolean canOpenPlatformDownload, Bundle savedState) {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(36, 60, 36, 36);

    TextView text = new TextView(this);
    text.setText(message);
    text.setTextSize(18);
    layout.addView(text);

    Button local = new Button(this);
    local.setText("先使用本机配方库与换算");
    local.setOnClickListener(
        view -> {
          // Invalidate the reachability probe only after explicit user intent.
          healthCheckGeneration++;
          startBrowser(ENTRY + "?reason=unreachable");
        });
    layout.addView(local);

    if (canRetry) {
      Button button = new Button(this);
      button.setText("重新检查连接");
      button.setOnClickListener(view -> checkHealth(savedState));
      layout.addView(button);
    }
    if (canOpenPlatformDownload) {
      Button button = new Button(this);
      button.setText("获取新版 APK");
      button.setOnClickListener(
          view -> {
            try {
              startActivity(
                  new Intent(Intent.ACTION_VIEW, Uri.parse("https://recipes.example/android/preview/")));
            } catch (ActivityNotFoundException error) {
              Toast.makeText(this, "无法打开下载页，请使用浏览器访问 recipes.example", Toast.LENGTH_LONG).show();
            }
          });
      layout.addView(button);
    }
    setContentView(layout);
    // Runs after setContentView so the listener sits on the attached layout.
    applySystemBarInsets(layout);
  }

  /**
   * On every insets dispatch, sets the view's margins to the system bar, cutout and keyboard
   * insets, or to the legacy system window insets before API 30. This happens only when the layout
   * params support margins. Skipping setLayoutParams when the margins already match avoids another
   * layout pass on each dispatch. The insets are returned unconsumed.
   */
  private void applySystemBarInsets(View content) {
    content.setOnApplyWindowInsetsListener(
        (view, windowInsets) -> {
          int left;
          int top;
          int right;
          int bottom;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(
                WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
            left = insets.left;
            top = insets.top;
            right = insets.right;
            bottom = insets.bottom;
          } else {
            left = windowInsets.getSystemWindowInsetLeft();
            top = windowInsets.getSystemWindowInsetTop();
            right = windowInsets.getSystemWindowInsetRight();
            bottom = windowInsets.getSystemWindowInsetBottom();
          }
          ViewGroup.LayoutParams current = view.getLayoutParams();
          if (current instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) current;
            if (margins.leftMargin != left
                || margins.topMargin != top
                || margins.rightMargin != right
                || margins.bottomMargin != bottom) {
              margins.setMargins(left, top, right, bottom);
              view.setLayoutParams(margins);
            }
          }
          return windowInsets;
        });
    // Asks for an immediate dispatch so a freshly attached view gets its margins without waiting
    // for the insets to change.
    content.requestApplyInsets();
  }

  private boolean compatibleHealth() throws IOException, JSONException {
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL("https://" + HOST + "/api/v1/health").openConnection();
    // A redirect is not followed, so a 3xx status fails the status check below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5_000);
    connection.setReadTimeout(5_000);
    try {
      if (connection.getResponseCode() != 200) {
        throw new IOException("Health status not 200");
      }
      StringBuilder textResponse = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        String line;
        while ((line = reader.readLine()) != null) {
          textResponse.append(line);
          // Caps the response at 16384 characters; readLine drops line breaks, so they do not
          // count.
          if (textResponse.length() > 16384) {
            throw new IOException("Health response too large");
          }
        }
      }
      JSONObject health = new JSONObject(textResponse.toString());
      // Throwing here makes the caller treat a server that is not ready as unreachable, not
      // incompatible.
      if (!health.optBoolean("ok")) {
        throw new IOException("Health not ready");
      }
      if (!expectedVersions.getString("schemaVersion").equals(health.optString("schemaVersion"))) {
        // A schema mismatch is a reachable but incompatible server.
        return false;
      }
      final String minSupported;
      // An absent key becomes null, meaning no bundle floor. A present key is passed as text, and
      // HybridCompatibility rejects it unless it parses as a version.
      if (health.has("minSupportedAndroidBundleVersion")) {
        minSupported = health.optString("minSupportedAndroidBundleVersion", "");
      } else {
        minSupported = null;
      }
      return HybridCompatibility.accepts(
          expectedVersions.getString("bundledAppVersion"),
          expectedVersions.getString("minimumServerAppVersion"),
          expectedVersions.getString("dataLayerVersion"),
          health.optString("appVersion"),
          health.optString("dataLayerVersion"),
          health.optString("releaseChannel"),
          minSupported);
    } finally {
      // Runs on success and on every exception path.
      connection.disconnect();
    }
  }

  /**
   * Destroys the current WebView before showing the status screen, then probes on a new thread.
   * The result is compatible, leading to the plain ENTRY; reachable but incompatible, leading to
   * reason=incompatible; or any IOException or JSONException, leading to reason=unreachable.
   */
  private void checkHealth(Bundle savedState) {
    // Bump the generation so callbacks of earlier probes are ignored.
    final int generation = ++healthCheckGeneration;
    if (browser != null) {
      browser.destroy();
      browser = null;
    }
    showStatus("正在检查云端连接与客户端版本…", false, false, savedState);
    new Thread(
            () -> {
              boolean compatibleResult = false;
              boolean reachableResult = false;
              try {
                compatibleResult = compatibleHealth();
                reachableResult = true;
              } catch (IOException | JSONException ignored) {
              }
              final boolean compatible = compatibleResult;
              final boolean reachable = reachableResult;
              runOnUiThread(
                  () -> {
                    // Drops the result if the activity is going away or a newer probe or the local
                    // button has changed the generation.
                    if (isFinishing()
                        || isDestroyed()
                        || generation != healthCheckGeneration) {
                      return;
                    }
                    if (compatible) {
                      startBrowser(ENTRY);
                    } else {
                      startBrowser(
                          ENTRY
                              + (reachable
                                  ? "?reason=incompatible"
                                  : "?reason=unreachable"));
                    }
                  });
            })
        .start();
  }

  /**
   * Returning a non-null empty 404 keeps a rejected bundle path from going to the network.
   */
  private WebResourceResponse missingAsset() {
    WebResourceResponse missing =
        new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    missing.setStatusCodeAndReasonPhrase(404, "Not Found");
    return missing;
  }

  private WebResourceResponse bundlePathResponse(String basePath, String path) {
    String requested = path.startsWith("/") ? path.substring(1) : path;
    if (requested.contains("..")
        || requested.contains("\\")
        || requested.contains("?")
        || requested.contains("#")) {
      return missingAsset();
    }
    String canonical = "/" + basePath + requested;
    String localPath = bundledFiles.get(canonical);
    if (localPath == null) {
      return missingAsset();
    }
    String mimeType =
        canonical.endsWith(".html")
            ? "text/html"
            : canonical.endsWith(".css")
                ? "text/css"
                : canonical.endsWith(".js")
                    ? "application/javascript"
                    : canonical.endsWith(".webp")
                        ? "image/webp"
                        : "application/octet-stream";
    try {
      return new WebResourceResponse(
          mimeType, "UTF-8", resourceUpdater.open(localPath));
    } catch (IOException error) {
      // A listed file that cannot be opened also yields 404.
      return missingAsset();
    }
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // From API 33 system back goes through this callback; older versions reach the same handler
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleSystemBack);
    }
    getWindow().setStatusBarColor(Color.WHITE);
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    // Remote debugging follows the debuggable flag.
    WebView.setWebContentsDebuggingEnabled(
        (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    resourceUpdater = new ResourceUpdater(this);
    // readAllowlist reads through resourceUpdater, so the updater is created and prepared first.
    resourceUpdater.prepareLaunch();
    try {
      readAllowlist();
    } catch (IOException error) {
      Toast.makeText(this, "安装包资源不完整，请重新安装验证包", Toast.LENGTH_LONG).show();
      // Returns before building the asset loader or starting either thread.
      finish();
      return;
    }
    assetLoader =
        new WebViewAssetLoader.Builder()
            .setDomain(HOST)
            .setHttpAllowed(false)
            .addPathHandler("/__android_bundle__/", path -> bundlePathResponse("__android_bundle__/", path))
            .addPathHandler("/assets/v07-public/", path -> bundlePathResponse("assets/v07-public/", path))
            .build();
    // The health probe and the resource check below run concurrently, in either finishing order.
    checkHealth(savedState);
    new Thread(
            () -> {
              resourceUpdater.checkAndStage();
              runOnUiThread(
                  () -> {
                    if (!isFinishing() && !isDestroyed()) {
                      // Does nothing if no WebView exists yet; onPageFinished shows the status
                      // again later.
                      showResourceState();
                    }
                  });
            },
            "signed-resource-check")
        .start();
  }

  /**
   * JSONObject.quote turns the message into a JavaScript string literal that is inserted into
   * element blResourceStatus if the page has it.
   */
  private void showResourceState() {
    if (browser == null) {
      return;
    }
    String message = resourceUpdater.status();
    browser.evaluateJavascript(
        "(function(){var e=document.getElementById('blResourceStatus');if(e)e.textContent=" +
            JSONObject.quote(message) + ";})()",
        null);
  }

  /**
   * Evaluates the readiness script up to attemptsLeft times, 500 ms apart, so 60 attempts give
   * about 30 seconds. Polling stops early if the WebView was replaced, a new page started, the URL
   * changed, or the URL is neither entry page.
   */
  private void pollResourceReady(
      WebView page, String url, int pageGeneration, int attemptsLeft) {
    if (attemptsLeft <= 0
        || isFinishing()
        || isDestroyed()
        || browser != page
        || pageGeneration != resourcePageGeneration
        || !url.equals(page.getUrl())
        || !(url.startsWith(ENTRY) || url.startsWith(OFFLINE_ENTRY))) {
      return;
    }
    String script =
        "(function(){return !!(document.getElementById('scaleForm')&&"
            + "window.RalviVikOfflineCache)||!!(window.RalviVikPermissions&&"
            + "window.RalviVikPermissions.getSession().ready&&"
            + "window.RalviVikIntegrated&&window.RalviVikIntegrated.isReady());})()";
    page.evaluateJavascript(script, result -> {
      if (browser != page || pageGeneration != resourcePageGeneration || isDestroyed()) {
        return;
      }
      // evaluateJavascript returns the result JSON-encoded, so a boolean true arrives as the text
      // "true".
      if ("true".equals(result)) {
        resourceUpdater.markReady();
        showResourceState();
        return;
      }
      // Each retry passes back through every guard at the top.
      page.postDelayed(
          () -> pollResourceReady(page, url, pageGeneration, attemptsLeft - 1), 500);
    });
  }

  /**
   * Creates a new WebView for each load and makes it the screen. Cookies stay on, files are off,
   * and no pop-up windows are allowed.
   */
  private void startBrowser(String entryUrl) {
    browser = new WebView(this);
    browser.setLayoutParams(
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(browser);
    applySystemBarInsets(browser);
    WebSettings settings = browser.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    CookieManager.getInstance().setAcceptCookie(true);
    // Same-site sessions are allowed, third-party session cookies are not.
    CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);
    browser.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
            // A navigation/reload supersedes any previous ready-state probe.
            resourcePageGeneration++;
          }

          @Override
          public void onPageFinished(WebView view, String pageUrl) {
            showResourceState();
            // The generation is read after onPageStarted has incremented it, so this poll belongs
            // to the current load.
            pollResourceReady(view, pageUrl, resourcePageGeneration, 60);
          }

          @Override
          public WebResourceResponse shouldInterceptRequest(
              WebView view, WebResourceRequest request) {
            // Requests outside the virtual origin or its two prefixes get null from the loader and
            // load normally.
            return assetLoader.shouldInterceptRequest(request.getUrl());
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri target = request.getUrl();
            // Subframe navigations are left to the WebView.
            if (!request.isForMainFrame()) {
              return false;
            }
            if ("https".equalsIgnoreCase(target.getScheme())
                && HOST.equalsIgnoreCase(target.getHost())
                && target.getPort() == -1) {
              if ("/__android_bundle__/offline.html".equals(target.getPath())) {
                return false;
              }
              if ("/__android_bundle__/index.html".equals(target.getPath())) {
                // Navigating to the entry page starts a fresh health check, which destroys this
                // WebView, instead of loading it directly. The path excludes the query, so
                // index.html?reason=x matches too.
                checkHealth(null);
                return true;
              }
            }
            if ("https".equalsIgnoreCase(target.getScheme())
                || "http".equalsIgnoreCase(target.getScheme())) {
              try {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
              } catch (ActivityNotFoundException e) {
                Toast.makeText(HybridActivity.this, "无法打开外部链接", Toast.LENGTH_LONG).show();
              }
            }
            // Other http(s) links open outside the app; every other scheme is blocked.
            return true;
          }
        });
    browser.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public boolean onShowFileChooser(
              WebView webView,
              ValueCallback<Uri[]> callback,
              WebChromeClient.FileChooserParams params) {
            return photoPicker.show(callback, params);
          }
        });
    browser.loadUrl(entryUrl);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == MaterialPhotoPicker.REQUEST) {
      photoPicker.result(resultCode, data);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (browser != null) {
      // Saves WebView state only while a page is showing.
      browser.saveState(outState);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapply insets for the WebView that currently owns the screen.
    if (browser != null) {
      browser.requestApplyInsets();
    }
  }

  @Override
  public void onBackPressed() {
    handleSystemBack();
  }

  /**
   * Without a WebView the task moves to the back and the activity is not finished.
   */
  private void handleSystemBack() {
    if (backInFlight || isFinishing() || isDestroyed()) {
      return;
    }
    WebView page = browser;
    if (page == null) {
      moveTaskToBack(true);
      return;
    }
    final int requestGeneration = resourcePageGeneration;
    backInFlight = true;
    page.evaluateJavascript(HybridBackNavigation.SCRIPT, result -> {
      // A result that arrives after navigation or WebView replacement is stale.
      backInFlight = false;
      if (isFinishing()
          || isDestroyed()
          || browser != page
          || requestGeneration != resourcePageGeneration) {
        return;
      }
      // Script results are JSON-encoded strings, hence the quotes. "root" leaves the app,
      // "handled" does nothing, and anything else, including "fallback", uses WebView history.
      if ("\"root\"".equals(result)) {
        moveTaskToBack(true);
      } else if (!"\"handled\"".equals(result)) {
        // The page did not handle back itself: fall back to WebView history.
        if (page.canGoBack()) {
          page.goBack();
        } else {
          moveTaskToBack(true);
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Releases a pending picker request before the WebView is destroyed.
    photoPicker.cancel();
    if (browser != null) {
      browser.destroy();
    }
    super.onDestroy();
  }
}
