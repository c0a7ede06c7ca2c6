// Stand-in for the host platform's CopyPasteDelegator: copy and cut keep the selected files, paste copies or moves them
// into the paste target directory.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public abstract class CopyPasteDelegator {
  private static final List<File> clipboard = new ArrayList<>();
  private static boolean cut;

  public CopyPasteDelegator(Project project, JComponent keyReceiver) {
  }

  protected abstract PsiElement[] getSelectedElements(DataContext dataContext);

  private void keep(DataContext dataContext, boolean isCut) {
    synchronized (clipboard) {
      clipboard.clear();
      for (PsiElement element : getSelectedElements(dataContext)) {
        if (element instanceof PsiFileSystemItem) clipboard.add(((PsiFileSystemItem)element).getVirtualFile().toFile());
      }
      cut = isCut;
    }
  }

  public CopyProvider getCopyProvider() {
    return dataContext -> keep(dataContext, false);
  }

  public CutProvider getCutProvider() {
    return dataContext -> keep(dataContext, true);
  }

  public PasteProvider getPasteProvider() {
    return dataContext -> {
      if (!(LangDataKeys.PASTE_TARGET_PSI_ELEMENT.getData(dataContext) instanceof PsiDirectory target)) return;
      synchronized (clipboard) {
        for (File file : clipboard) {
          File to = new File(target.getVirtualFile().toFile(), file.getName());
          try {
            if (cut) Files.move(file.toPath(), to.toPath()); else Files.copy(file.toPath(), to.toPath());
          }
          catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        }
        if (cut) clipboard.clear();
      }
    };
  }
}
