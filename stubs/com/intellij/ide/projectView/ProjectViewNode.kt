// Stand-in for the host platform's project view node: a tree node that navigates to its value and knows its file.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiFileSystemItem

abstract class ProjectViewNode<T>(project: Project?, value: T) : AbstractTreeNode<T>(project, value), Navigatable {
  open val virtualFile: VirtualFile? get() = (value as? PsiFileSystemItem)?.virtualFile

  override fun navigate(requestFocus: Boolean) {
    (value as? Navigatable)?.navigate(requestFocus)
  }
}
