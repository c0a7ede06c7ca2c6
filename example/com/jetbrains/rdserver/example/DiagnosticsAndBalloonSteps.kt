/*
 * Points the host's system and log paths at a fresh temp directory holding one log file, then
 * calls the diagnostics model and helpers. Those calls cover fingerprints, a log archive built
 * from two zips, log collection on both sides, editor states and a balloon. Suspending calls go
 * through hidden, which runs them under runBlocking inside step. getLog gets its handler before
 * getLogsFromClient runs.
 */
package com.jetbrains.rdserver.example

import com.intellij.openapi.application.PathManager
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.diagnostics.*
import com.jetbrains.rdserver.editors.*
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.*
import kotlinx.coroutines.runBlocking
import java.awt.Point
import java.io.File
import java.nio.file.Files
import java.util.zip.*
import javax.swing.JLabel

/**
 * Lets step, which takes a plain block, run a suspend block by wrapping it in runBlocking.
 */
private fun hidden(name: String, block: suspend () -> Any?) = step(name) { runBlocking { block() } }

/**
 * A temp zip with one empty entry named e; use closes the stream, so the file is complete before
 * anything reads it.
 */
private fun zip(e: String) = File.createTempFile("cli", ".zip").also { ZipOutputStream(it.outputStream()).use { it.putNextEntry(ZipEntry(e)) } }

fun exampleDiagnosticsAndBalloonSteps(host: ExampleHost) {
  val (session, dir) = host.appSession to Files.createTempDirectory("host")
  // Both paths are set first, so the files written below sit where PathManager points.
  PathManager.setSystemPath("$dir")
  PathManager.setLogPath("${Files.createDirectories(dir.resolve("log"))}")
  File("$dir/log/host.log").writeText("up")
  // The session's BackendDiagnosticsHost is fetched here, before any call on its model.
  val diagnostics = session.protocol.diagnosticsModel.also { BackendDiagnosticsHost.getInstance(session) }
  step("getFingerprints") {
    // Two fingerprint entries in the system directory for getFingerprints to report.
    File("$dir/fingerprints.json").writeText("""[{"fingerprint": "a1f3"}, {"fingerprint": "9c0e"}]""")
    runBlocking { diagnostics.getFingerprints.startSuspending(Unit) }
  }
  step("archiveUserLogs") {
    val (archive, zips) = File("$dir/logs.zip") to listOf(zip("a.log"), zip("b.log"))
    writeLogArchive(host.project, archive, zips.map { Triple(it, "Guest", null) })
    // Lists the archive's entry names, then which of the two source zips still exist after
    // writeLogArchive.
    ZipFile(archive).use { z -> z.entries().toList().map { it.name } } + "zips kept: ${zips.filter { it.exists() }}"
  }
  hidden("collectLogsBackend") { collectLogsBackend(host.project, true) }
  hidden("getLogsFromBackend") { diagnostics.getLogsFromBackend.startSuspending(host.project.rdProjectId) }
  // Answers every getLog call with c.zip and a fixed id; this is set before getLogsFromClient asks
  // the client for its log.
  diagnostics.getLog.set { LogFileData("c.zip", java.util.UUID(0, 1)) }
  hidden("getLogsFromClient") { getLogsFromClient(session) }
  hidden("getEditorStates") { getEditorStates(session, listOf(TextControlId(RdDocumentId(1, host.project.rdProjectId), "main"))) }
  hidden("RdBalloon.show") { RdBalloon(session, RdBalloonSettings(JLabel("Hi"))).show(RelativePoint(JLabel(), Point()), null) }
}
