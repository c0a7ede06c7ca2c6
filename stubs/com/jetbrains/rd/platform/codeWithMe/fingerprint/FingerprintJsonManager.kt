// Stand-in for the split-mode platform's fingerprint file: a JSON array of {"fingerprint": ..., "created": ...} objects
// in the host's system folder.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

data class Fingerprint(val fingerprint: String)

class FingerprintJsonManager {
  fun getProjectFingerprintFilePath(): Path = Path.of(PathManager.getSystemPath(), "fingerprints.json")

  /** The fingerprints in [path]; with [ignoreErrors], a missing or unreadable file has none. */
  fun getFingerprints(path: Path, ignoreErrors: Boolean): List<Fingerprint> =
    try {
      val entries = JsonReader(Files.readString(path)).readDocument() as? List<*> ?: throw IllegalArgumentException("$path holds no JSON array")
      entries.map { entry ->
        val fields = entry as? Map<*, *> ?: throw IllegalArgumentException("$path: an entry is no JSON object")
        // Only the fingerprint string is kept; a created value or any other field is parsed and
        // then dropped.
        Fingerprint(fields["fingerprint"] as? String ?: throw IllegalArgumentException("$path: an entry has no fingerprint"))
      }
    }
    catch (e: Exception) {
      if (!ignoreErrors) throw e
      emptyList()
    }
}

private class JsonReader(private val text: String) {
  private var at = 0

  fun readDocument(): Any? = readValue().also { skipSpaces(); require(at == text.length) { "Text after the JSON value at $at" } }

  private fun readValue(): Any? {
    skipSpaces()
    require(at < text.length) { "The JSON text ends early" }
    return when (text[at]) {
      '{' -> readObject()
      '[' -> readArray()
      '"' -> readString()
      else -> readLiteral()
    }
  }

  private fun readObject(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    at++
    if (nextIs('}')) return result
    do {
      skipSpaces()
      val key = readString()
      expect(':')
      result[key] = readValue()
    }
    while (nextIs(','))
    expect('}')
    return result
  }

  private fun readArray(): List<Any?> {
    val result = ArrayList<Any?>()
    at++
    if (nextIs(']')) return result
    do result.add(readValue()) while (nextIs(','))
    expect(']')
    return result
  }

  private fun readString(): String {
    expect('"')
    val result = StringBuilder()
    while (true) {
      require(at < text.length) { "Unterminated JSON string" }
      when (val c = text[at++]) {
        '"' -> return result.toString()
        '\\' -> {
          // An unknown escape such as \q yields the character itself, where the JSON standard
          // rejects it.
          when (val escaped = text[at++]) {
            'n' -> result.append('\n')
            't' -> result.append('\t')
            'r' -> result.append('\r')
            'b' -> result.append('\b')
            'f' -> result.append('\u000C')
            'u' -> result.append(text.substring(at, at + 4).toInt(16).toChar()).also { at += 4 }
            else -> result.append(escaped)
          }
        }
        else -> result.append(c)
      }
    }
  }

  private fun readLiteral(): Any? {
    val start = at
    while (at < text.length && text[at] !in ",}] \t\r\n") at++
    return when (val word = text.substring(start, at)) {
      "true" -> true
      "false" -> false
      "null" -> null
      else -> word.toDoubleOrNull() ?: throw IllegalArgumentException("Not a JSON value at $start: $word")
    }
  }

  private fun nextIs(c: Char): Boolean {
    skipSpaces()
    return (at < text.length && text[at] == c).also { if (it) at++ }
  }

  private fun expect(c: Char) = require(nextIs(c)) { "Expected '$c' at $at" }

  private fun skipSpaces() {
    while (at < text.length && text[at].isWhitespace()) at++
  }
}
