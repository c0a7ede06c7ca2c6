// Stand-in for the host platform's EditorComponentImpl: the Swing component of an editor.
package com.intellij.openapi.editor.impl;

import javax.swing.JTextArea;

public class EditorComponentImpl extends JTextArea {
  private final EditorImpl editor;

  public EditorComponentImpl(EditorImpl editor) {
    super(editor.getDocument().getText());
    this.editor = editor;
  }

  public EditorImpl getEditor() {
    return editor;
  }
}
