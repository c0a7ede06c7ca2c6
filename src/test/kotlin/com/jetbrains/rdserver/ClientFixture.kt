/*
 * Shared test setup: a client app session with its own protocol and a project session, all tied to
 * one lifetime that tests terminate. There are also helpers to install the application once,
 * connect a client through ConnectionManager, and poll for a condition.
 */
package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.*
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.connection.*
import com.jetbrains.rd.util.lifetime.*
import com.jetbrains.rdserver.core.*
import com.jetbrains.rdserver.session.*
import org.junit.jupiter.api.Assertions.assertTrue
import java.util.concurrent.TimeUnit

internal class ClientFixture {
  val lifetime = LifetimeDefinition()
  val project = ProjectManager.openProject("p", "p")
  /**
   * nanoTime in the id gives each fixture a new client id.
   */
  val app = RemoteAppSessionImpl(ClientId("c${System.nanoTime()}"), "guest", Protocol("guest", lifetime), lifetime)
  val session = RemoteProjectSessionImpl(app, project, lifetime)

  /**
   * Kotlin runs this block after the property initializers above, so the application check happens
   * after the project and sessions are created.
   */
  init {
    startApplication()
  }
}

internal fun startApplication() {
  // Installs an ApplicationImpl only when getting the application throws, so repeated calls keep
  // the first one.
  runCatching { ApplicationManager.getApplication() }.onFailure { ApplicationManager.setApplication(ApplicationImpl()) }
}

/** A client that connects through [ConnectionManager], which starts its sessions in the open projects as the host does. */
internal fun connectClient(lifetime: Lifetime, name: String): Pair<ClientWire, RemoteAppSessionImpl> {
  startApplication()
  val id = "$name-${System.nanoTime()}"
  val wire = ClientWire(id, ConnectionInfo(ConnectionToken(true)))
  ConnectionManager(lifetime).attachWire(wire, ConnectionParams(name, id)).get(10, TimeUnit.SECONDS)
  return wire to ClientSessionsManager.getAppSession(ClientId(id)) as RemoteAppSessionImpl
}

/**
 * Polls every 10 ms for up to 5 seconds and then asserts once more, so a condition that never
 * holds fails the test instead of hanging.
 */
internal fun awaitTrue(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 5000
  while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
  assertTrue(condition())
}
