package com.jetbrains.rdserver

import com.intellij.ide.structureView.StructureView
import com.intellij.ide.structureView.StructureViewBuilder

/**
 * Runs [StructureViewBuilder.createStructureView] for the editor of the given [SelectedEditor] and the project of the
 * parent [BackendFileStructureHost]'s session.
 */
internal class CreateStructureViewTask(
  private val structureViewBuilder: StructureViewBuilder,
  private val selectedEditor: SelectedEditor,
  private val host: BackendFileStructureHost,
) {
  fun run(): StructureView {
    return structureViewBuilder.createStructureView(selectedEditor.editor, host.session.project)
  }
}
