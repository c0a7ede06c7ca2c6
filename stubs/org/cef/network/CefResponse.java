// Stand-in for JCEF's response the browser shows: status, MIME type and headers.
package org.cef.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike JCEF's abstract CefResponse made by create(), this stub is constructed directly.
 */
public class CefResponse {
  private final Map<String, String> headers = new LinkedHashMap<>();
  private int status;
  private String mimeType;

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getHeaderByName(String name) {
    return headers.get(name);
  }

  public void setHeaderByName(String name, String value, boolean overwrite) {
    if (overwrite) headers.put(name, value);
    else headers.putIfAbsent(name, value);
  }
}
