// Stand-in for the host platform's Registry: advanced settings by key, set in code; an unset key is false / empty.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  @JvmStatic
  fun `is`(key: String): Boolean = values[key].toBoolean()

  @JvmStatic
  fun stringValue(key: String): String = values[key] ?: ""

  @JvmStatic
  fun setValue(key: String, value: String?) {
    if (value == null) values.remove(key) else values[key] = value
  }
}
