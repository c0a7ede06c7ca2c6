// Stand-in for the host platform's EditorImpl: a document shown in a text component inside a scroll pane, held by the
// editor's own panel; lines are counted in the document's text and columns are one character wide.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import java.awt.BorderLayout;
import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EditorImpl extends UserDataHolderBase implements EditorEx {
  public static final int LINE_HEIGHT = 16;
  public static final int COLUMN_WIDTH = 8;

  private final Document document;
  private final Project project;
  private final EditorKind kind;
  private final EditorComponentImpl contentComponent;
  private final JPanel component = new JPanel(new BorderLayout());
  private final JScrollPane scrollPane;
  private boolean paintingSuppressed;

  public EditorImpl(Document document, Project project, EditorKind kind) {
    this.document = document;
    this.project = project;
    this.kind = kind;
    this.contentComponent = new EditorComponentImpl(this);
    this.scrollPane = new JScrollPane(contentComponent);
    component.add(scrollPane);
  }

  @Override
  public Document getDocument() {
    return document;
  }

  @Override
  public Project getProject() {
    return project;
  }

  public EditorKind getEditorKind() {
    return kind;
  }

  @Override
  public JComponent getComponent() {
    return component;
  }

  public EditorComponentImpl getContentComponent() {
    return contentComponent;
  }

  @Override
  public JScrollPane getScrollPane() {
    return scrollPane;
  }

  public void suppressPainting(boolean suppress) {
    paintingSuppressed = suppress;
  }

  public boolean isPaintingSuppressed() {
    return paintingSuppressed;
  }

  @Override
  public LogicalPosition visualToLogicalPosition(VisualPosition pos) {
    // Returns the same line and column, unlike the platform, which maps through folded regions,
    // soft wraps and tab widths.
    return new LogicalPosition(pos.line, pos.column, pos.leansRight);
  }

  public LogicalPosition xyToLogicalPosition(Point p) {
    return new LogicalPosition(Math.max(0, p.y / LINE_HEIGHT), Math.max(0, p.x / COLUMN_WIDTH));
  }
}
