// Stand-in for the host platform's PathManager: the log folder is the one the host (the example or a test) sets.
package com.intellij.openapi.application

object PathManager {
  @Volatile private var logPath: String? = null
  @Volatile private var systemPath: String? = null

  @JvmStatic
  fun getLogPath(): String = logPath ?: throw IllegalStateException("The host has not set its log folder")

  @JvmStatic
  fun setLogPath(path: String) {
    logPath = path
  }

  @JvmStatic
  fun getSystemPath(): String = systemPath ?: throw IllegalStateException("The host has not set its system folder")

  @JvmStatic
  fun setSystemPath(path: String) {
    systemPath = path
  }
}
