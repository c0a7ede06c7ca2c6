// Stand-in for JCEF's callback that lets a resource request go on.
package org.cef.callback;

public interface CefCallback {
  void Continue();
}
