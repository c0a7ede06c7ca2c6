/*
 * Defers restarting the binding's sync from the given root until run() is called.
 */
package com.jetbrains.rdserver.projectView

internal class TreeStructureChangedTask(
    private val binding: BackendProjectViewPaneBinding,
    private val root: Any?
) {
    suspend fun run() {
        // A null root throws NullPointerException here, before the binding is reached.
        binding.startSyncingSuspending(root!!)
    }
}
