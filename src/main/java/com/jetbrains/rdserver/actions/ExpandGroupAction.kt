package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class ExpandGroupAction(
  private val host: BackendAsyncActionHost,
  private val request: AsyncActionUpdateRequest,
) {
  suspend operator fun invoke(): Any? {
    // When the flow check fails, the action object itself is returned instead of a result.
    if (!ActionTimestampKey.checkFlow()) return this
    return host.expandGroup(request)
  }
}
