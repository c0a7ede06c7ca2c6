// Stand-in for the host platform's PSI: elements, and the files and directories of a project over virtual files.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
}

interface PsiFileSystemItem : PsiElement {
  val virtualFile: VirtualFile
}

interface PsiFile : PsiFileSystemItem {
  val containingDirectory: PsiDirectory?
}

interface PsiDirectory : PsiFileSystemItem

internal abstract class PsiFileSystemItemImpl(override val project: Project, override val virtualFile: VirtualFile) : PsiFileSystemItem {
  /**
   * Equal by class and virtual file, since each lookup here builds a new item; the platform caches
   * one PSI object per file.
   */
  override fun equals(other: Any?) = other is PsiFileSystemItemImpl && other.javaClass == javaClass && other.virtualFile == virtualFile
  override fun hashCode() = virtualFile.hashCode()
  override fun toString() = "${javaClass.simpleName}:${virtualFile.name}"
}

internal class PsiFileImpl(project: Project, file: VirtualFile) : PsiFileSystemItemImpl(project, file), PsiFile {
  override val containingFile: PsiFile get() = this
  override val containingDirectory: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectoryImpl(project, it) }
}

internal class PsiDirectoryImpl(project: Project, file: VirtualFile) : PsiFileSystemItemImpl(project, file), PsiDirectory {
  override val containingFile: PsiFile? get() = null
}
