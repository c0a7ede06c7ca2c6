package com.jetbrains.rdserver.projectView

internal class TreeStructureChangedTask(
    private val binding: BackendProjectViewPaneBinding,
    private val root: Any?
) {
    suspend fun invokeSuspend() {
        binding.startSyncingSuspending(root!!)
    }
}
