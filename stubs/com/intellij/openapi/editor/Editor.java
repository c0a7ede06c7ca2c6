// Stand-in for the host platform's Editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
  Document getDocument();

  Project getProject();

  JComponent getComponent();

  LogicalPosition visualToLogicalPosition(VisualPosition pos);

  /**
   * The platform's Editor leaves this method abstract for each implementation to supply.
   */
  default com.intellij.openapi.editor.markup.MarkupModel getMarkupModel() {
    return com.intellij.openapi.editor.impl.MarkupModelImpl.forEditor(this);
  }
}
