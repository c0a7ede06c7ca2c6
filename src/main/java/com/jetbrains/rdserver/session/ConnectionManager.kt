/*
 * Keeps one WireAcceptor per client id and one session lifetime per client id. An acceptor is
 * created from the first wire of a client, together with whether that wire carried a connection
 * token. attachWire passes each wire through its acceptor. Only an ACCEPTED result goes on to
 * startSession, which runs in the manager's lifetime scope and finishes before the returned future
 * completes. removeAcceptor drops a client's acceptor and ends its session together. The end of
 * the manager's lifetime terminates every acceptor.
 */
package com.jetbrains.rdserver.session

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.ide.model.solution
import com.jetbrains.rd.platform.codeWithMe.connection.AcceptanceResult
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.protocol.model.ConnectionResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.connection.ConnectionState
import com.jetbrains.rdserver.connection.WireAcceptor
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Accepts or declines the wires of connecting clients (one [WireAcceptor] per client) and starts the session of each accepted client.
 * A client joins without asking the host user when its token is confirmed; otherwise the guest limit and the password apply first.
 */
class ConnectionManager(private val lifetime: Lifetime, private val guestLimit: Int = 4, private val password: String? = null) {
  /**
   * Both maps are keyed by the client id from ConnectionParams.
   */
  private val acceptors = ConcurrentHashMap<String, WireAcceptor>()
  private val sessionLifetimes = ConcurrentHashMap<String, LifetimeDefinition>()

  init {
    lifetime.onTermination { acceptors.values.forEach { it.terminate() } }
  }

  /** Hands [wire] to its client's acceptor; once the client is accepted its session is started before the result completes. */
  fun attachWire(wire: ClientWire, params: ConnectionParams): CompletableFuture<AcceptanceResult> {
    val token = wire.connectionInfo()?.token()
    // A later wire from the same client reuses the existing acceptor, and with it the token flag
    // set by the first wire.
    val acceptor = acceptors.computeIfAbsent(params.clientId()) { WireAcceptor(this, params, token != null) }
    return acceptor.attachWire(wire, params, token).thenCompose { result ->
      if (result != AcceptanceResult.ACCEPTED) CompletableFuture.completedFuture(result)
      else lifetime.coroutineScope.future { startSession(wire, params); result }
    }
  }

  fun askForConfirmationIfNeeded(clientName: String, params: ConnectionParams, token: ConnectionToken?, stateFuture: CompletableFuture<ConnectionState>) {
    // The checks run in order. A confirmed token skips every check. Otherwise the guest limit is
    // checked first, then the password, and only then is the host user asked.
    when {
      token?.isConfirmed() == true -> stateFuture.complete(ConnectionState.ACCEPTED)
      // Example: with guestLimit 4 and four remote app sessions already open, the client is
      // refused without a prompt. With three, it goes on to the next check.
      ClientSessionsManager.getAppSessions(ClientKind.REMOTE).size >= guestLimit -> stateFuture.complete(ConnectionState.GUEST_LIMIT_REACHED)
      password != null && params.password() != password -> stateFuture.complete(ConnectionState.PASSWORD_REQUIRED)
      else -> application.invokeLater {
        val answer = Messages.showYesNoDialog(null, SplitBackendBundle.message("connection.confirm.message", clientName),
                                              SplitBackendBundle.message("connection.confirm.title"), Messages.getWarningIcon())
        stateFuture.complete(if (answer == Messages.YES) ConnectionState.ACCEPTED else ConnectionState.CONNECTION_REJECTED)
      }
    }
  }

  fun removeAcceptor(acceptor: WireAcceptor) {
    // The two-argument remove succeeds only if this exact acceptor is still mapped. That way an
    // acceptor that was already replaced cannot remove a newer one's entry or end its session.
    if (acceptors.remove(acceptor.clientId, acceptor)) {
      sessionLifetimes.remove(acceptor.clientId)?.terminate()
    }
  }

  private suspend fun startSession(wire: ClientWire, params: ConnectionParams) {
    val sessionLifetime = lifetime.createNested()
    // put returns the lifetime of a previous session of the same client, and terminating it ends
    // that session before the new one starts.
    sessionLifetimes.put(params.clientId(), sessionLifetime)?.terminate()
    val clientSession = LifetimeAwaiter(wire.sessionFactory(), sessionLifetime).run()
    val result = SessionAwaitAction(clientSession).run()
    // On failure nothing is created for the client, and ending its lifetime releases what was tied
    // to it.
    if (result is ConnectionResult.Failed) {
      logger<ConnectionManager>().warn("Session of ${params.clientName()} did not connect: ${result.reason}")
      sessionLifetime.terminate()
      return
    }
    val protocol = clientSession.protocol
    val appSession = RemoteAppSessionImpl(ClientId(params.clientId()), params.clientName(), protocol, sessionLifetime)
    val listeners = RemoteClientSessionListener.EP_NAME.extensionList
    // Every listener sets up the app session before any project session, in extension-list order.
    for (listener in listeners) {
      AppSessionInitializer(listener, sessionLifetime, appSession).run()
    }
    // Creates one project session for each project open right now.
    for (project in ProjectManager.openProjects) {
      val projectSession = RemoteProjectSessionImpl(appSession, project, sessionLifetime)
      for (listener in listeners) {
        ProjectSessionInitializer(listener, sessionLifetime, projectSession, protocol.solution).run()
      }
    }
  }
}
