// Stand-in for the host platform's InternalDecorator: the panel that frames a tool window's component.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.wm.ToolWindow;

import javax.swing.JPanel;
import java.awt.BorderLayout;

public abstract class InternalDecorator extends JPanel {
  protected InternalDecorator() {
    super(new BorderLayout());
  }

  public abstract ToolWindow getToolWindow();
}
