// Stand-in for JCEF's browser request: a URL, a method, headers and post data.
package org.cef.network;

import java.util.Map;

/**
 * Unlike JCEF's settable CefRequest, this stub fixes all fields at construction.
 */
public class CefRequest {
  private final String url;
  private final String method;
  private final Map<String, String> headers;
  private final CefPostData postData;

  public CefRequest(String url, String method, Map<String, String> headers, CefPostData postData) {
    this.url = url;
    this.method = method;
    this.headers = headers;
    this.postData = postData;
  }

  public String getURL() {
    return url;
  }

  public String getMethod() {
    return method;
  }

  public void getHeaderMap(Map<String, String> headerMap) {
    headerMap.putAll(headers);
  }

  public CefPostData getPostData() {
    return postData;
  }
}
