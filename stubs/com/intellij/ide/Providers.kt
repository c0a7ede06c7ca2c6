// Stand-in for the host platform's copy/cut/paste/delete providers and the IDE view.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiDirectory

interface CopyProvider

interface CutProvider

interface PasteProvider

interface DeleteProvider {
  fun deleteElement(dataContext: DataContext)
}

interface IdeView {
  fun getDirectories(): Array<PsiDirectory>
  fun getOrChooseDirectory(): PsiDirectory?
}
