// Stand-in for the host platform's PlatformUtils: which IDE the host is, by its platform prefix.
package com.intellij.util

object PlatformUtils {
  @JvmStatic
  val platformPrefix: String get() = System.getProperty("idea.platform.prefix", "idea")

  @JvmStatic
  fun isCLion(): Boolean = platformPrefix == "CLion"

  @JvmStatic
  fun isAppCode(): Boolean = platformPrefix == "AppCode"
}
