package com.jetbrains.rdserver.projectView

private class WaitTreeModelReadyTask {
    suspend fun invokeSuspend() {
    }
}
