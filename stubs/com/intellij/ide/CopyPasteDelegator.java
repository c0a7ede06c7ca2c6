// Stand-in for the host platform's CopyPasteDelegator: gives the copy, cut and paste providers of a view's selected elements.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import javax.swing.JComponent;

public abstract class CopyPasteDelegator {
  public CopyPasteDelegator(Project project, JComponent keyReceiver) {
  }

  protected abstract PsiElement[] getSelectedElements(DataContext dataContext);

  public CopyProvider getCopyProvider() {
    return new CopyProvider() {};
  }

  public CutProvider getCutProvider() {
    return new CutProvider() {};
  }

  public PasteProvider getPasteProvider() {
    return new PasteProvider() {};
  }
}
