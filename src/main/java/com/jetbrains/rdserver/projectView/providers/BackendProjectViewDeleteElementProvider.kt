package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys

/** Deletes the files and directories selected in a client's project view. */
internal object BackendProjectViewDeleteElementProvider : DeleteProvider {
  override fun deleteElement(dataContext: DataContext) {
    PlatformDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext)?.forEach { it.toFile().deleteRecursively() }
  }
}
