package com.jetbrains.rdserver.diagnostics

/** The diagnostics strings are hidden: their table is not part of these sources, so every use of one stops here. */
fun decodeString(index: Int, key: Int, seed: Long): String {
  val caller = Throwable().stackTrace.getOrNull(1)
  throw UnsupportedOperationException("the string is hidden" + (caller?.let { " (${it.fileName}:${it.lineNumber})" } ?: ""))
}
