/*
 * Test helpers around HybridActivity. The Page shadow records the last status script and status()
 * decodes its text. settle() and page() wait for the app's threads and its WebView, and request()
 * builds the requests that the client callbacks take.
 */
package cn.ralvivik.app.hybridtrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The parts of the host that Robolectric leaves out: the WebView's requests and waiting. */
final class Host {
  /**
   * Shared between the shadow, which writes it, and status(), which reads it. It is null until a
   * script that mentions blResourceStatus has run.
   */
  private static String statusScript;

  private Host() {}

  /** The WebView's side: keeps the last script that writes the status line into the page. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      if (script.contains("blResourceStatus")) {
        statusScript = script;
      }
    }
  }

  /** The text that the last status script puts into #blResourceStatus. */
  static String status() throws JSONException {
    // Takes the JavaScript string literal between "textContent=" (12 characters) and the last
    // ";})()", then parses it as a JSON array element so its escapes are decoded:
    // textContent="a\"b";})() gives a"b.
    String quoted = statusScript.substring(
        statusScript.indexOf("textContent=") + 12, statusScript.lastIndexOf(";})()"));
    return new JSONArray("[" + quoted + "]").getString(0);
  }

  static View screen(Activity activity) {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Waits for the app's own background threads (probe, update check), then runs what they posted. */
  static void settle() throws InterruptedException {
    String app = HybridActivity.class.getName();
    // Joins any other thread that has a frame in HybridActivity or one of its nested classes, for
    // up to 20 s each; break keeps each thread to one join. Threads started after this snapshot
    // are not waited for.
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        if (thread.getKey() != Thread.currentThread()
            && (frame.getClassName().equals(app) || frame.getClassName().startsWith(app + "$"))) {
          thread.getKey().join(20_000);
          break;
        }
      }
    }
    // Runs the callbacks that those threads posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The page the app shows once its probe has answered, or null. */
  static WebView page(Activity activity) throws InterruptedException {
    // Polls up to 400 times at 50 ms, about 20 s, and idles the main looper each round so that
    // posted view changes take effect.
    for (int tries = 0; tries < 400 && !(screen(activity) instanceof WebView); tries++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return screen(activity) instanceof WebView ? (WebView) screen(activity) : null;
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary; every request is a GET with a gesture, no
    // redirect and no headers.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
