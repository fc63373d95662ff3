/*
 * Launches HybridActivity step by step and prints the checking screen's texts, the URL the page
 * opens, the entry file's MIME type and body, and the final status line. The server is stopped on
 * every path out.
 */
package cn.ralvivik.app.hybridtrial;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * The start, not a test: launches HybridActivity in Robolectric, the app's host here, with the
 * stand-in server serving -Dserve (default stubs/serve), and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class HybridStart {
  @Test
  public void start() throws Exception {
    // The -Dserve root uses the same host-then-path layout as the tests' temporary folder.
    StandInServer server = new StandInServer(Paths.get(System.getProperty("serve", "stubs/serve")));
    try {
      ActivityController<HybridActivity> launch = Robolectric.buildActivity(HybridActivity.class);
      // Only create() runs first, so the checking screen can be printed before the rest of the
      // lifecycle.
      launch.create();
      if (launch.get().isFinishing()) {
        System.out.println("[app closed]");
        return;
      }
      ViewGroup status = (ViewGroup) Host.screen(launch.get());
      for (int index = 0; index < status.getChildCount(); index++) {
        View view = status.getChildAt(index);
        // Every child is cast to TextView, which Button also is; buttons are marked.
        System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
      }
      launch.start().postCreate(null).resume().visible();
      WebView page = Host.page(launch.get());
      String url = shadowOf(page).getLastLoadedUrl();
      System.out.println("opens " + url);
      // Passes the opened URL to the client's interceptor as a main-frame request, to get the
      // bundled file.
      WebResourceResponse entry =
          shadowOf(page).getWebViewClient().shouldInterceptRequest(page, Host.request(url, true));
      System.out.println(entry.getMimeType());
      System.out.println(new String(entry.getData().readAllBytes(), StandardCharsets.UTF_8));
      // Starting and finishing the page produce the status script that Host.status() reads after
      // settle().
      shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
      shadowOf(page).getWebViewClient().onPageFinished(page, url);
      Host.settle();
      System.out.println("blResourceStatus: " + Host.status());
    } finally {
      server.stop();
    }
  }
}
