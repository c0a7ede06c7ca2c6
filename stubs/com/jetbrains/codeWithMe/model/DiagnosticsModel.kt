// Stand-in for the protocol's diagnostics model (generated style): host fingerprints and log files asked for by either side.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID

data class FingerprintsData(val fingerprints: List<String>)

data class LogFileData(val name: String, val uuid: UUID)

class DiagnosticsModel {
  /** The frontend asks the host for its fingerprints. */
  val getFingerprints = RdCall<Unit, FingerprintsData>()

  /** The frontend asks the host for the host's logs (in a project, if given). */
  val getLogsFromBackend = RdCall<RdProjectId?, LogFileData?>()

  /** The host asks the frontend to prepare its own log file for transfer. */
  val getLog = RdCall<Unit, LogFileData?>()
}

val IProtocol.diagnosticsModel: DiagnosticsModel get() = getOrCreateExtension(DiagnosticsModel::class) { DiagnosticsModel() }
