// Stand-in for the host platform's IDE message bundle: no texts ship with the stand-in, so a message is its key and parameters.
package com.intellij.ide

object IdeBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = if (params.isEmpty()) key else "$key ${params.joinToString(" ")}"
}
