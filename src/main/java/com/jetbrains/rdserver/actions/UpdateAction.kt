package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class UpdateAction(
  private val host: BackendAsyncActionHost,
  private val request: AsyncActionUpdateRequest,
) {
  suspend operator fun invoke(): Any? {
    // When the flow is skipped, the action object itself is returned instead of a result.
    if (ActionTimestampKey.skipFlow()) return this
    return host.updateAction(request)
  }
}
