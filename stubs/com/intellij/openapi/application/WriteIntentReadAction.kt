// Stand-in for the host platform's write-intent read action: the stand-in host has no read/write lock, so the action just runs.
package com.intellij.openapi.application

suspend fun <T> writeIntentReadAction(action: () -> T): T = action()
