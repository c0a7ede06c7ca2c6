/*
 * Tests ConnectionManager.attachWire, which decides an AcceptanceResult for a client's wire and
 * starts that client's app session when it is accepted. wire builds a ClientWire whose
 * ConnectionInfo carries a ConnectionToken only when confirmed is non-null, and attach waits up to
 * ten seconds for the result. Messages.answer stands for the host user's reply to a prompt. It is
 * reset to CANCEL after each test, so a prompt declines unless the test sets another answer.
 */
package com.jetbrains.rdserver.session

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.*
import com.intellij.openapi.project.*
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.ide.model.solution
import com.jetbrains.rd.platform.codeWithMe.connection.*
import com.jetbrains.rd.platform.codeWithMe.connection.AcceptanceResult.*
import com.jetbrains.rd.util.lifetime.*
import com.jetbrains.rdserver.core.*
import com.jetbrains.rdserver.startApplication
import java.awt.EventQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class ConnectionManagerTest {
  private val lifetime = LifetimeDefinition()
  private val project = ProjectManager.openProject("c", "/c")

  init {
    startApplication()
  }

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    // Puts the prompt answer back to CANCEL, so the next test starts with prompts declining.
    Messages.answer = { _, _ -> Messages.CANCEL }
  }

  // null gives no token; true or false gives a token carrying that flag.
  private fun wire(confirmed: Boolean?) = ClientWire("wire", ConnectionInfo(confirmed?.let { ConnectionToken(it) }))

  private fun ConnectionManager.attach(wire: ClientWire, id: String, password: String? = null) =
    attachWire(wire, ConnectionParams("Guest", id, password)).get(10, TimeUnit.SECONDS)

  private fun session(id: String) = ClientSessionsManager.getAppSession(ClientId(id))

  @Test
  fun `a confirmed client is accepted and its session started`() {
    val seen = ArrayList<Any>()
    RemoteClientSessionListener.EP_NAME.register(object : RemoteClientSessionListener {
      override fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) { seen += session }
      override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) { seen += session.project }
    }, Disposer.newDisposable().also { lifetime.onTermination { Disposer.dispose(it) } })
    assertEquals(ACCEPTED, ConnectionManager(lifetime).attach(wire(true), "c1"))
    // The filter keeps the sessions and only this test's project; the app session comes first and
    // the project session after it.
    assertEquals(listOf(session("c1"), project), seen.filter { it !is Project || it == project })
    assertTrue(session("c1")!!.protocol.solution.isLoaded().value)
  }

  @Test
  fun `host user, password, guest limit, a second wire and a disconnect`() {
    // The guest limit is the current number of remote sessions plus one, so exactly one more guest
    // fits, and the password is "secret".
    val manager = ConnectionManager(lifetime, ClientSessionsManager.getAppSessions(ClientKind.REMOTE).size + 1, "secret")
    // With no token, the default CANCEL answer gives USER_DECLINED even though the password is
    // right.
    assertEquals(USER_DECLINED, manager.attach(wire(null), "c1", "secret"))
    Messages.answer = { _, _ -> Messages.YES }
    assertEquals(PASSWORD_REQUIRED, manager.attach(wire(null), "c2", "wrong"))
    assertNull(session("c1") ?: session("c2"))
    // A token with false and the right password is accepted and takes the one free place, so c4
    // then reaches the limit.
    assertEquals(ACCEPTED, manager.attach(wire(false), "c3", "secret"))
    assertEquals(GUEST_LIMIT_REACHED, manager.attach(wire(null), "c4", "secret"))

    val first = wire(true)
    // This wire carries a confirmed token and is accepted even though c4 has just hit the guest
    // limit.
    assertEquals(ACCEPTED, manager.attach(first, "c5"))
    // A second wire for an id whose first wire is still live is DECLINED.
    assertEquals(DECLINED, manager.attach(wire(true), "c5"))
    first.disconnect()
    // An empty invokeAndWait waits until the event queue has handled the disconnect before the
    // session is checked.
    EventQueue.invokeAndWait {}
    assertNull(session("c5"))
    // Once the old session is gone, the same id can attach again.
    assertEquals(ACCEPTED, manager.attach(wire(true), "c5"))
  }
}
