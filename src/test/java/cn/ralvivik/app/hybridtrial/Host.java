package cn.ralvivik.app.hybridtrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

/** The parts of the host that Robolectric leaves out: the WebView's requests and waiting. */
final class Host {
  private Host() {}

  static View screen(Activity activity) {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Waits for the app's own background threads (probe, update check), then runs what they posted. */
  static void settle() throws InterruptedException {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        if (frame.getClassName().startsWith(HybridActivity.class.getName())) {
          thread.getKey().join(20_000);
          break;
        }
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The page the app shows once its probe has answered, or null. */
  static WebView page(Activity activity) throws InterruptedException {
    for (int tries = 0; tries < 400 && !(screen(activity) instanceof WebView); tries++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return screen(activity) instanceof WebView ? (WebView) screen(activity) : null;
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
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
