// Stand-in for the host platform's file editors and each client's selected editor.
package com.intellij.openapi.fileEditor

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface FileEditor {
  val name: String
  val file: VirtualFile?
  val structureViewBuilder: StructureViewBuilder?
}

/** The editor a client session has selected in a project. */
class FileEditorManager {
  private val selected = MutableStateFlow<FileEditor?>(null)

  val selectedEditorFlow: StateFlow<FileEditor?> get() = selected
  val selectedEditor: FileEditor? get() = selected.value

  fun setSelectedEditor(editor: FileEditor?) {
    selected.value = editor
  }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientProjectSession): FileEditorManager = session.service<FileEditorManager>()
  }
}
