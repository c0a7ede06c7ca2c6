package com.jetbrains.rdserver.projectView

private class TreeStructureChangedTask(
    private val binding: BackendProjectViewPaneBinding,
    private val root: Any?
) {
    suspend fun invokeSuspend() {
        binding.startSyncingSuspending(root!!)
    }
}
