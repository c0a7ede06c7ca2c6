// Stand-in for the host platform's file helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  private val forbiddenChars = "/\\:*?\"<>|"

  @JvmStatic
  fun createTempFile(prefix: String, suffix: String, deleteOnExit: Boolean): File =
    File.createTempFile(prefix.padEnd(3, '_'), suffix).also { if (deleteOnExit) it.deleteOnExit() }

  /** Replaces each character a file name can't hold on some system (separators, wildcards, control characters) with `_`. */
  @JvmStatic
  fun sanitizeFileName(name: String): String =
    name.map { if (it in forbiddenChars || it.isISOControl()) '_' else it }.joinToString("")
}
