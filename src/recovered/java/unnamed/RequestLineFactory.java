/*
 * Builds an HTTP/1.1 request line made of the method, the target and the version.
 */
package unnamed;

import java.net.Proxy;

public final class RequestLineFactory {
  public static final RequestLineFactory INSTANCE = new RequestLineFactory();

  public final String requestLine(HttpRequest request, Proxy.Type proxyType) {
    StringBuilder sb = new StringBuilder();
    sb.append(request.getMethod());
    sb.append(' ');
    RequestLineFactory instance = INSTANCE;
    // Plain HTTP through an HTTP proxy uses the full URL; otherwise only the path and query are
    // used. For example, path /a with query x=1 gives "GET /a?x=1 HTTP/1.1".
    if (instance.useAbsoluteForm(request, proxyType)) {
      sb.append(request.getUrl());
    } else {
      sb.append(instance.requestPath(request.getUrl()));
    }
    sb.append(" HTTP/1.1");
    return sb.toString();
  }

  public final boolean useAbsoluteForm(HttpRequest request, Proxy.Type type) {
    return !request.isHttps() && type == Proxy.Type.HTTP;
  }

  public final String requestPath(RequestUrl url) {
    String url2 = url.getPath();
    String query = url.getQuery();
    // When the query is null, no "?" is added.
    return query != null ? url2 + '?' + query : url2;
  }
}
