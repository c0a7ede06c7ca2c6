package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class ExpandGroupAction(
  private val host: BackendAsyncActionHost,
  private val request: AsyncActionUpdateRequest,
) {
  suspend operator fun invoke(): Any? {
    try {
      // When the flow check fails, the action object itself is returned instead of a result.
      if (!ActionTimestampKey.checkFlow()) return this
      return host.expandGroup(request)
    }
    catch (error: IllegalStateException) {
      throw passThrough(error)
    }
  }

  private fun passThrough(error: IllegalStateException): IllegalStateException = error
}
