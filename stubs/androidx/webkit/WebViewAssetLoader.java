// Stand-in for androidx.webkit.WebViewAssetLoader, which no registry here serves: only the members
// that HybridActivity calls. A request matches when its scheme is https (http only when allowed),
// its host is the domain and its path lies under a registered prefix; the handler gets the rest.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands each matching request's path, minus the first registered prefix it starts with, to that
 * prefix's handler.
 */
public final class WebViewAssetLoader {
  public interface PathHandler {
    WebResourceResponse handle(String path);
  }

  private final String domain;
  private final boolean httpAllowed;
  private final Map<String, PathHandler> handlers;

  private WebViewAssetLoader(String domain, boolean httpAllowed, Map<String, PathHandler> handlers) {
    this.domain = domain;
    this.httpAllowed = httpAllowed;
    this.handlers = handlers;
  }

  public WebResourceResponse shouldInterceptRequest(Uri url) {
    String scheme = url.getScheme();
    String path = url.getPath();
    if (!("https".equals(scheme) || (httpAllowed && "http".equals(scheme)))
        || !domain.equals(url.getAuthority())
        || path == null) {
      return null;
    }
    for (Map.Entry<String, PathHandler> handler : handlers.entrySet()) {
      if (path.startsWith(handler.getKey())) {
        WebResourceResponse response =
            handler.getValue().handle(path.substring(handler.getKey().length()));
        if (response != null) {
          return response;
        }
      }
    }
    return null;
  }

  public static final class Builder {
    private String domain;
    private boolean httpAllowed;
    private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

    public Builder setDomain(String domain) {
      this.domain = domain;
      return this;
    }

    public Builder setHttpAllowed(boolean httpAllowed) {
      this.httpAllowed = httpAllowed;
      return this;
    }

    /**
     * The library throws unless the prefix starts and ends with a slash; this stub checks nothing.
     */
    public Builder addPathHandler(String path, PathHandler handler) {
      handlers.put(path, handler);
      return this;
    }

    public WebViewAssetLoader build() {
      return new WebViewAssetLoader(domain, httpAllowed, handlers);
    }
  }
}
