// Stand-in for the host platform's client sessions: each connected client has an app session and a session per project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val name: String
  val isOwner: Boolean
  val isRemote: Boolean
  val isController: Boolean
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

enum class ClientKind {
  /**
   * REMOTE is the only kind here, while the platform's ClientKind has more, such as LOCAL and ALL.
   */
  REMOTE;

  fun matches(session: ClientSession): Boolean = when (this) {
    REMOTE -> session.isRemote
  }
}

object ClientSessionsManager {
  private val appSessions = CopyOnWriteArrayList<ClientAppSession>()

  @JvmStatic
  fun register(session: ClientAppSession) = appSessions.add(session)

  @JvmStatic
  fun unregister(session: ClientAppSession) = appSessions.remove(session)

  @JvmStatic
  fun getAppSessions(kind: ClientKind): List<ClientAppSession> = appSessions.filter { kind.matches(it) }

  @JvmStatic
  fun getAppSession(clientId: ClientId): ClientAppSession? = appSessions.firstOrNull { it.clientId == clientId }

  @JvmStatic
  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    appSessions.flatMap { it.projectSessions }.filter { it.project == project && kind.matches(it) }
}

object ClientSessionsUtil {
  @JvmStatic
  fun getCurrentSession(@Suppress("UNUSED_PARAMETER") application: Application): ClientAppSession =
    ClientSessionsManager.getAppSession(ClientId.currentId)
    ?: throw IllegalStateException("No session for client ${ClientId.currentId}")
}
