/*
 * Gathers host and client logs into one zip for diagnostics. collectLogsBackend can first pull the
 * logs of every other remote client concurrently, then writes the host log folder plus those
 * client archives into a temporary zip, under a progress indicator when a project is known.
 * getLogsFromBackend is the client-triggered entry: unless the requester is the owner it asks the
 * host user for consent, builds that zip, streams it back through FileTransmissionService, and
 * returns the name and id that identify the transfer. getFingerprints serves the same diagnostics
 * model with the project's fingerprint values.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Logs under BackendDiagnosticsHost's category.
 */
internal val logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

internal suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
    // The client download step can be cancelled by the user and the archiving step cannot; an
    // empty list means only the host log folder goes into the zip.
    val userLogs = if (collectClientLogs) {
        withProgress(project, IdeBundle.message(decodeString(-153351900-14945, 153351900+14818, 63264714891538)), true) {
            collectClientLogs()
        }
    } else {
        emptyList()
    }

    val isUnattended = UnattendedHostManager.getInstance().isUnattendedMode

    // The name prefix depends on whether the host runs in unattended mode, and the current time is
    // formatted with the pattern from decodeString.
    val platformPrefix = if (isUnattended) decodeString(-153351900-14947, 153351900+12612, 63264714891538) else decodeString(-153351900-14948, -153351900-12615, 63264714891538)
    val currentTimestamp = SimpleDateFormat(decodeString(-153351900-14941, -153351900-20199, 63264714891538)).format(Date())

    // The final true asks FileUtil to delete the temp file when the JVM exits.
    val userLogsArchive = FileUtil.createTempFile("$platformPrefix${decodeString(-153351900-14942, -153351900-12032, 63264714891538)}$currentTimestamp", decodeString(-153351900-14943, -153351900+-34220, 63264714891538), true)

    val title = IdeBundle.message(decodeString(-153351900-14937, -153351900-17080, 63264714891538))
    withProgress(project, title, false) {
        // Writing the zip is blocking file I/O, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            writeLogArchive(project, userLogsArchive, userLogs)
        }
    }
    return userLogsArchive
}

/**
 * Without a project there is nowhere to show background progress, so the action runs in a plain
 * child scope with no indicator, and title and cancellable go unused.
 */
private suspend fun <T> withProgress(project: Project?, title: @NlsContexts.ProgressTitle String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T {
    if (project == null) {
        return coroutineScope(action)
    }
    else {
        return withBackgroundProgress(project, title, cancellable, action)
    }
}

/**
 * Each entry becomes a folder named after the sanitized client id, made unique by prefixGenerator,
 * so two clients with the same name get different folders and neither can take the backend
 * folder's name. The downloaded temp file is deleted once it is copied; a failed client adds only
 * an error log line, and an entry with both a file and an error gets both.
 */
internal fun archiveUserLogs(userLogs: List<Triple<File?, String, String?>>, prefixGenerator: UniqueNameGenerator, compressor: Compressor.Zip) {
    for ((logFile, clientId, error) in userLogs) {
        val clientLogArchive = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(clientId))

        if (logFile != null) {
            compressor.addAllFromZip(logFile.toPath(), clientLogArchive)
            logFile.toPath().deleteTempDirectory()
        }

        if (error != null) {
            logger.error(decodeString(10300586, -10301721, 98230207333237) + clientId + decodeString(10300587, -10320847, 98230207333237) + error)
        }
    }
}

/**
 * Reads the fingerprints stored at the project fingerprint file path and sends back only their
 * string values.
 */
fun getFingerprints(): FingerprintsData {
    val fingerprintJsonManager = FingerprintJsonManager()
    val filePath = fingerprintJsonManager.getProjectFingerprintFilePath()
    val fingerprints = fingerprintJsonManager.getFingerprints(filePath, true)
    return FingerprintsData(fingerprints.map { fingerprint -> fingerprint.fingerprint })
}

/**
 * Returns null when the user declines or when any failure other than cancellation occurs;
 * cancellation is rethrown so the calling coroutine stops.
 */
suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
    logger.info(decodeString(-1789952379, 1789955047, 46894957924676))
    val clientDescription = session.name

    if (!askForLogCollection(projectId, session, clientDescription)) return null

    return try {
        val project = projectId?.toProject()

        val logs = collectLogsBackend(project, true)

        val transmissionHost: FileTransmissionService = withContext(Dispatchers.EDT) { session.transmissionService }

        val request = FileTransmissionRequest(decodeString(-1789952380, -1789976609, 46894957924676), UUID.randomUUID())
        // The send is not awaited, so the function returns once the transfer has started;
        // handleAsync runs on success and on failure alike, so the temp archive is deleted either
        // way.
        transmissionHost.sendFileAsync(logs, request)
            .handleAsync { _, _ -> logs.toPath().deleteTempDirectory() }

        LogFileData(request.name, request.uuid)
    }
    catch (e: CancellationException) {
        throw e
    }
    catch (throwable: Throwable) {
        logger.warn(decodeString(-1789952378, -1789958767, 46894957924676), throwable)
        null
    }
}

private suspend fun askForLogCollection(projectId: RdProjectId?,
                                        session: ClientAppSession,
                                        clientDescription: String): Boolean {
    // The owner needs no consent. Any other requester gets an OK/Cancel warning dialog, shown on
    // the EDT under the local client id, that names the requester and the host log path.
    return if (session.isOwner) true else {
        val dialogResult = withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
            writeIntentReadAction {
                val project = projectId?.toProject()
                @Nls val logsCollectionMessage = SplitBackendBundle.message(
                    decodeString(-388034194, -388026756,
                        23034297619733),
                    clientDescription,
                    PathManager.getLogPath())
                Messages.showOkCancelDialog(
                    project,
                    logsCollectionMessage,
                    PlatformSplitBundle.message(decodeString(-388034195, 388011940, 23034297619733)),
                    SplitBackendBundle.message(decodeString(-388034196, -388011118, 23034297619733)),
                    CommonBundle.getCancelButtonText(),
                    Messages.getWarningIcon())
            }
        }

        // Closing the dialog in any way other than OK counts as a refusal.
        dialogResult == Messages.OK
    }
}

/**
 * Collects from every remote app session that shares a project with the current session, leaving
 * out the current client when it is itself remote; distinct stops a client that shares several
 * projects from being fetched twice.
 */
private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
    val current = ClientSessionsUtil.getCurrentSession(application)
    val currentClient = if (current.isRemote) current.clientId else null

    val sessions = current.projectSessions
        .flatMap { ClientSessionsManager.getProjectSessions(it.project, ClientKind.REMOTE) }
        .filter { it.clientId != currentClient }
        .map { it.appSession }
        .distinct()

    // Sessions are fetched concurrently with one progress step each; collectSessionLogs turns each
    // client's failure into a triple, so one failure does not abort the others.
    return reportProgress(sessions.size) { reporter ->
        sessions.mapConcurrent {
            collectSessionLogs(reporter, it)
        }
    }.toList()
}

/**
 * Asks the client to prepare its log, fails with LogTransmissionException when the client reports
 * none, and then downloads the log into a temp zip.
 */
internal suspend fun getLogsFromClient(session: ClientAppSession): File {
    val diagnosticsHost = BackendDiagnosticsHost.getInstance(session)
    val appName = session.name
    val request = diagnosticsHost.getLog() ?: throw LogTransmissionException(decodeString(-914454338, -914446326, 117775678760826))
    return indeterminateStep(IdeBundle.message(decodeString(-914454339, -914442138, 117775678760826))) {
        transferClientLog(request, appName, session)
    }
}
