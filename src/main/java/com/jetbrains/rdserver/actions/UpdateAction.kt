package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class UpdateAction(
  private val host: BackendAsyncActionHost,
  private val request: AsyncActionUpdateRequest,
) {
  suspend operator fun invoke(): Any? {
    try {
      // When the flow is skipped, the action object itself is returned instead of a result.
      if (ActionTimestampKey.skipFlow()) return this
      return host.updateAction(request)
    }
    catch (error: IllegalStateException) {
      throw passThrough(error)
    }
  }

  private fun passThrough(error: IllegalStateException): IllegalStateException = error
}
