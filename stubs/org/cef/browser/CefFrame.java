// Stand-in for JCEF's frame of a browser page.
package org.cef.browser;

public interface CefFrame {
  String getIdentifier();

  String getURL();
}
