package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.*
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.*
import org.junit.jupiter.api.Assertions.assertTrue

internal class ClientFixture {
  val lifetime = LifetimeDefinition()
  val project = ProjectManager.openProject("p", "p")
  val app = RemoteAppSessionImpl(ClientId("c${System.nanoTime()}"), "guest", Protocol("guest", lifetime), lifetime)
  val session = RemoteProjectSessionImpl(app, project, lifetime)

  init {
    runCatching { ApplicationManager.getApplication() }.onFailure { ApplicationManager.setApplication(ApplicationImpl()) }
  }
}

internal fun awaitTrue(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 5000
  while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
  assertTrue(condition())
}
