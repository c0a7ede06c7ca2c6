package com.jetbrains.rdserver

/**
 * Runs [BackendFileStructureHost.updateStructureOnPsiChanged] of the parent [BackendFileStructureHost]
 * for the given [StructureViewData] and [SelectedEditor].
 */
internal class StructureViewRefreshTask(
  private val host: BackendFileStructureHost,
  private val viewData: StructureViewData,
  private val selectedEditor: SelectedEditor
) {
  suspend fun run() {
    host.updateStructureOnPsiChanged(viewData, selectedEditor)
  }
}
