/*
 * Checks the backend's answers to the frontend's async action requests over the app protocol.
 * Three Demo actions with fixed enabled and visible states are registered under ids with the "t."
 * prefix, along with a group holding Off and Hidden. Each request names the flow "flow" and
 * carries a timestamp, which decides whether an answer is still current.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.ClientFixture
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class BackendAsyncActionHostTest {
  private val client = ClientFixture()
  private val host = BackendAsyncActionHost.getInstance(client.app).also { it.bind() }
  private val model = client.app.protocol.asyncActionModel
  // The presentation expected for the disabled Off action.
  private val off = AsyncActionPresentation("t.Off", "Off", false, true, false)

  private class Demo(text: String, val enabled: Boolean = true, val visible: Boolean = true) : AnAction(text) {
    override fun update(e: AnActionEvent) = e.presentation.run { isEnabled = enabled; isVisible = visible }
    override fun actionPerformed(e: AnActionEvent) {}
  }

  init {
    val actions = listOf(Demo("Off", enabled = false), Demo("On"), Demo("Hidden", visible = false))
    actions.forEach { ActionManager.getInstance().registerAction("t.${it.templatePresentation.text}", it) }
    ActionManager.getInstance().registerAction("t.Group", DefaultActionGroup().apply { addAll(actions[0], actions[2]) })
  }

  private fun request(id: String, timestamp: Long = 1) = AsyncActionUpdateRequest(id, "flow", timestamp)

  @AfterEach
  fun end() = client.lifetime.terminate()

  @Test
  fun `the frontend's update, children, expand and rearrange requests are answered`() = runBlocking {
    assertEquals(off, model.updateAction.startSuspending(request("t.Off")))
    assertEquals(listOf("Off", "Hidden"), model.getChildren.startSuspending(request("t.Group"))!!.map { it.text })
    // Expanding the group yields only Off's presentation and leaves out the invisible Hidden
    // child, although getChildren above lists both.
    assertEquals(listOf(off), model.expandGroup.startSuspending(request("t.Group")))
    // For this request the answer puts t.On before t.Off, the reverse of the order sent.
    assertEquals(listOf("t.On", "t.Off"), model.rearrangeActions.startSuspending(AsyncActionRearrangeRequest(listOf("t.Off", "t.On"), "flow", 1)))
  }

  @Test
  fun `a superseded request gets the action object itself, an unknown id fails`() = runBlocking {
    // Once timestamp 5 has been seen in the flow, a request with timestamp 3 is answered with
    // null.
    model.updateAction.startSuspending(request("t.On", 5))
    assertNull(model.updateAction.startSuspending(request("t.On", 3)))
    // Run in the flow at timestamp 4, below the 5 already seen, each action returns its own object
    // instead of a result. ChildrenAction does so even outside inFlow.
    val update = UpdateAction(host, request("t.On", 4))
    assertSame(update, host.inFlow("flow", 4) { update() })
    val children = ChildrenAction(host, request("t.Group", 4))
    assertSame(children, host.inFlow("flow", 4) { children() })
    assertSame(children, children())
    // An id with no registered action fails with IllegalStateException.
    assertThrows<IllegalStateException> { runBlocking { model.updateAction.startSuspending(request("t.Missing", 9)) } }
    Unit
  }
}
