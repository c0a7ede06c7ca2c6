package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol

/** Answers a client's diagnostics calls (the host's fingerprints and logs) and asks the client for its own log. */
internal class BackendDiagnosticsHost(private val session: ClientAppSession) {
  private val model = session.protocol.diagnosticsModel

  init {
    model.getFingerprints.set { getFingerprints() }
    model.getLogsFromBackend.set { projectId -> getLogsFromBackend(projectId, session) }
  }

  /** Asks the client to prepare its log file; null when it has none. */
  suspend fun getLog(): LogFileData? = model.getLog.startSuspending(Unit)

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = session.service()
  }
}

internal class BackendDiagnosticsSessionListener : RemoteClientSessionListener {
  override fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    BackendDiagnosticsHost.getInstance(session)
  }
}
