package com.jetbrains.rdserver

/**
 * Runs [BackendFileStructureHost.bindWithModel] of the parent [BackendFileStructureHost].
 */
internal class BindWithModelTask(private val host: BackendFileStructureHost) {
  suspend fun run() {
    host.bindWithModel()
  }
}
