// Stand-in for the host platform's LightweightWindow: a popup or balloon shown inside a window.
package com.intellij.openapi.ui.popup;

public interface LightweightWindow {
}
