// Stand-in for the host platform's PsiUtilCore: the PSI file or directory of a virtual file.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectoryImpl
import com.intellij.psi.PsiFileImpl
import com.intellij.psi.PsiFileSystemItem

object PsiUtilCore {
  @JvmStatic
  fun findFileSystemItem(project: Project?, file: VirtualFile?): PsiFileSystemItem? {
    if (project == null || file == null || !file.isValid) return null
    return if (file.isDirectory) PsiDirectoryImpl(project, file) else PsiFileImpl(project, file)
  }
}
