// Stand-in for the host platform's Content: one tab of a tool window.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface Content extends Disposable {
  JComponent getComponent();

  String getDisplayName();

  void setDisplayName(String displayName);

  @Override
  default void dispose() {
  }
}
