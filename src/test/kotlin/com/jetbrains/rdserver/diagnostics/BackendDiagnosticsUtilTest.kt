/*
 * Covers two diagnostics paths: the fingerprint list the frontend requests over the diagnostics
 * model, and the log archive that writeLogArchive builds from the host's logs plus client log
 * zips. Each test points PathManager's system or log path at the JUnit temp dir, so
 * fingerprints.json and log/host.log are read from there. askFingerprints installs the session
 * listener before it sends the request. archive reads the written zip back into a map from entry
 * name to text. The lifetime that owns the protocol is ended after each test.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.PathManager
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class BackendDiagnosticsUtilTest {
  /**
   * Owns the protocol and every session built on it; tearDown terminates it after each test.
   */
  private val lifetime = LifetimeDefinition()
  private val protocol = Protocol("diagnostics", lifetime)

  @TempDir
  lateinit var dir: File

  @AfterEach
  fun tearDown() = lifetime.terminate()

  private fun askFingerprints(): List<String> {
    PathManager.setSystemPath(dir.path)
    // The listener is given a session built on the test's own protocol before the request starts,
    // so the request below goes out on that same protocol.
    BackendDiagnosticsSessionListener().beforeAppSessionInitialized(lifetime, RemoteAppSessionImpl(ClientId("c"), "c", protocol, lifetime))
    return runBlocking { protocol.diagnosticsModel.getFingerprints.startSuspending(Unit) }.fingerprints
  }

  /**
   * Makes a temp zip in dir with one entry whose name and text are both the given string. For
   * example, "a.log" yields entry a.log with text "a.log", which is why the archive test expects
   * "Guest/a.log" to map to "a.log".
   */
  private fun clientZip(entry: String): File = File.createTempFile("client", ".zip", dir).also { file ->
    ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry(entry)); it.write(entry.toByteArray()) }
  }

  /**
   * Each Triple is one client's entry for writeLogArchive: its log zip or null, its name, and a
   * nullable third value that these tests leave null.
   */
  private fun archive(vararg userLogs: Triple<File?, String, String?>): Map<String, String> {
    File(dir, "log").mkdir()
    File(dir, "log/host.log").writeText("host")
    PathManager.setLogPath(File(dir, "log").path)
    val archive = File(dir, "logs.zip")
    writeLogArchive(null, archive, userLogs.toList())
    // Reads every entry's full text, keyed by the entry's path inside the archive.
    return ZipFile(archive).use { zip -> zip.entries().toList().associate { it.name to zip.getInputStream(it).reader().readText() } }
  }

  @Test
  fun `the frontend gets the values of the host's fingerprint file`() {
    // Only the fingerprint values come back, in file order; the extra field on the first object
    // does not appear in the result.
    File(dir, "fingerprints.json").writeText("""[{"fingerprint": "a1f3", "created": "2024-05-01"}, {"fingerprint": "9c0e"}]""")
    assertEquals(listOf("a1f3", "9c0e"), askFingerprints())
  }

  @Test
  fun `clients of one name get a folder each next to the host's logs, and their zips are deleted`() {
    val zips = listOf(clientZip("a.log"), clientZip("b.log"))
    val entries = archive(Triple(zips[0], "Guest", null), Triple(zips[1], "Guest", null))
    // The second client named "Guest" gets the suffix "_2", and the host's logs sit under
    // "backend/".
    assertEquals(mapOf("backend/host.log" to "host", "Guest/a.log" to "a.log", "Guest_2/b.log" to "b.log"), entries)
    assertTrue(zips.none { it.exists() })
  }

  @Test
  fun `no fingerprint file gives none, client folders are sanitized, kept apart from the host's, and a client without logs adds nothing`() {
    assertEquals(emptyList<String>(), askFingerprints())
    // "me/pc:1" becomes folder "me_pc_1". The client named "backend" clashes with the host's
    // folder and becomes "backend_2". "Lost" has no zip and adds no entry.
    val entries = archive(Triple(clientZip("a.log"), "me/pc:1", null), Triple(null, "Lost", null), Triple(clientZip("b.log"), "backend", null))
    assertEquals(setOf("backend/host.log", "me_pc_1/a.log", "backend_2/b.log"), entries.keys)
  }
}
