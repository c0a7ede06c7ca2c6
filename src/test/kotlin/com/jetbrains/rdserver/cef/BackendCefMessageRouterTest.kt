/*
 * Checks that a CEF query from the frontend is routed to the registered message-router handlers,
 * and that the outcome comes back as a success or failure model. ask wraps a request string and a
 * query id in an RdCefQuery for frame "f" and suspends in handleQuery until there is an answer.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.*
import kotlin.concurrent.thread
import kotlinx.coroutines.*
import org.cef.browser.*
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendCefMessageRouterTest {
  private val router = BackendCefMessageRouter(null)

  private class Handler(val answer: (String, CefQueryCallback) -> Boolean) : CefMessageRouterHandler {
    val canceled = ArrayList<Long>()

    override fun onQuery(b: CefBrowser, f: CefFrame, id: Long, request: String, p: Boolean, callback: CefQueryCallback) = answer(request, callback)
    override fun onQueryCanceled(b: CefBrowser, f: CefFrame, id: Long) {
      canceled += id
    }
  }

  private suspend fun ask(request: String, id: Long = 1) = router.handleQuery({ 7 }, RdCefQuery(id, request, false, RdCefFrame("f", "")))

  @Test
  fun `a query waits for its handler's answer`() = runBlocking {
    // The handler returns true and answers later from another thread, so handleQuery must wait for
    // the callback.
    router.addHandler(Handler { _, callback -> true.also { thread { callback.success("ok") } } }, false)
    assertEquals(RdCefQuerySuccess("ok"), ask("ping"))
  }

  @Test
  fun `failed, unhandled, cancelled`() = runBlocking {
    // With no handlers, or when every handler returns false, the result is a failure with code -1
    // and no message.
    assertEquals(RdCefQueryFailure(-1, null), ask("any"))
    router.addHandler(Handler { request, callback -> (request == "fail").also { if (it) callback.failure(3, "no") } }, false)
    assertEquals(RdCefQueryFailure(3, "no"), ask("fail"))
    assertEquals(RdCefQueryFailure(-1, null), ask("other"))
    val silent = Handler { _, _ -> true }
    router.addHandler(silent, true)
    // The silent handler, added with true, takes this "fail" query ahead of the earlier handler
    // and never answers. Starting undispatched lets the query reach it before the job is
    // cancelled, and cancelling must report query id 5 to onQueryCanceled.
    launch(start = CoroutineStart.UNDISPATCHED) { ask("fail", 5) }.cancelAndJoin()
    assertEquals(listOf(5L), silent.canceled)
  }
}
