/*
 * Starts a host application with one open project and attaches one client wire as guest-1. It then
 * finds that client's app and project sessions and runs the five groups of example steps against
 * them in a fixed order. All groups share one ExampleHost, so later groups see what earlier ones
 * registered, such as actions, modules and tool windows. step catches every Throwable and prints
 * one line per step, so a failing step does not stop the steps after it.
 */
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.session.ConnectionManager
import com.jetbrains.rdserver.session.ConnectionParams
import java.nio.file.Files
import kotlin.system.exitProcess

/** What the host has set up: its project and the client session that connected to it. */
class ExampleHost(
  val project: Project,
  val appSession: RemoteAppSessionImpl,
  val projectSession: RemoteProjectSessionImpl,
  val lifetime: LifetimeDefinition
)

/** Runs one job's step, printing what it returns or where it stops at a hidden string. */
fun step(name: String, block: () -> Any?) {
  /**
   * The block's value, or a description of what it threw.
   */
  val result = try {
    block()
  }
  catch (e: Throwable) {
    // Follows the cause chain to its last link, so a wrapped StringIndexOutOfBoundsException is
    // still found.
    val cause = generateSequence(e) { it.cause }.last()
    // Only these two root cause types get the special label. The location is the first stack frame
    // in a com.jetbrains.rdserver class whose method is not decodeString, as file:line, or the
    // cause itself if no such frame exists. Any other failure prints failed with the outer
    // exception's text.
    if (cause !is StringIndexOutOfBoundsException && cause !is UnsupportedOperationException) "failed: $e"
    else "stops at a hidden string (" + (cause.stackTrace.firstOrNull { it.className.startsWith("com.jetbrains.rdserver") && it.methodName != "decodeString" }
      ?.let { "${it.fileName}:${it.lineNumber}" } ?: cause) + ")"
  }
  println("$name: $result")
}

fun main() {
  // The application must exist before the project opens and before any session lookup.
  ApplicationManager.setApplication(ApplicationImpl())
  val project = ProjectManager.openProject("demo", Files.createTempDirectory("demo").toString())
  // The project view gets src and Main.kt before the client attaches.
  fillProjectView(project)
  println("host application started, project '${project.name}' open")

  val lifetime = LifetimeDefinition()
  val wire = ClientWire("guest-1", ConnectionInfo(ConnectionToken(true)))
  // get blocks until the attach completes, and the session lookups below need that.
  val accepted = ConnectionManager(lifetime).attachWire(wire, ConnectionParams("Guest", "guest-1")).get()
  val appSession = ClientSessionsManager.getAppSession(ClientId("guest-1")) as RemoteAppSessionImpl
  // first throws if the client has no session for this project.
  val projectSession = appSession.projectSessions.first { it.project == project } as RemoteProjectSessionImpl
  println("client session ($accepted): $appSession, $projectSession")
  val host = ExampleHost(project, appSession, projectSession, lifetime)

  exampleSessionAndStructureSteps(host)
  exampleConverterSteps(host)
  exampleConnectionAndBrowserSteps(host)
  exampleDiagnosticsAndBalloonSteps(host)
  exampleToolWindowAndSettingsSteps(host)

  // Ending the lifetime ends the subscriptions the steps made with it before the process exits.
  lifetime.terminate()
  exitProcess(0)
}
