/*
 * Its run() does no work and returns at once without suspending.
 */
package com.jetbrains.rdserver.projectView

internal class WaitTreeModelReadyTask {
    suspend fun run() {
    }
}
