// Stand-in for the split-mode platform's message bundle: no texts ship with the stand-in, so a message is its key and parameters.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  fun message(key: String, vararg params: Any): String = if (params.isEmpty()) key else "$key ${params.joinToString(" ")}"
}
