package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rdserver.core.protocol
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

internal const val BACKEND_LOGS_FOLDER = "backend"

/** Writes the host's log folder and each client's logs into one zip, [archive]. */
@Suppress("UNUSED_PARAMETER")
internal fun writeLogArchive(project: Project?, archive: File, userLogs: List<Triple<File?, String, String?>>) {
  Compressor.Zip(archive).use { zip ->
    zip.addDirectory(BACKEND_LOGS_FOLDER, File(PathManager.getLogPath()))
    archiveUserLogs(userLogs, UniqueNameGenerator(listOf(BACKEND_LOGS_FOLDER)), zip)
  }
}

/** One client's logs: its downloaded log zip (or null), its name, and what went wrong (or null). */
internal suspend fun collectSessionLogs(reporter: ProgressReporter, session: ClientAppSession): Triple<File?, String, String?> =
  reporter.itemStep(session.name) {
    try {
      Triple(getLogsFromClient(session), session.name, null)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      Triple(null, session.name, e.message ?: e.toString())
    }
  }

/** Downloads the log file the client prepared into a temporary zip. */
internal suspend fun transferClientLog(request: LogFileData, appName: String, session: ClientAppSession): File {
  val target = FileUtil.createTempFile(FileUtil.sanitizeFileName(appName), ".zip", true)
  return session.transmissionService.receiveFile(FileTransmissionRequest(request.name, request.uuid), target)
}

internal val ClientAppSession.transmissionService: FileTransmissionService get() = FileTransmissionService(protocol)
