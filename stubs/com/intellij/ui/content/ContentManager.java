// Stand-in for the host platform's ContentManager: the contents of a tool window, one of them selected.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ContentManager extends Disposable {
  JComponent getComponent();

  void addContent(Content content);

  boolean removeContent(Content content, boolean dispose);

  void setSelectedContent(Content content);

  Content getSelectedContent();

  Content[] getContents();

  int getContentCount();

  void addContentManagerListener(ContentManagerListener listener);

  void removeContentManagerListener(ContentManagerListener listener);
}
