package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.components.service

/** Whether the host runs unattended, with no user at its own screen (the system property [UNATTENDED_MODE_PROPERTY]). */
class UnattendedHostManager {
  val isUnattendedMode: Boolean get() = java.lang.Boolean.getBoolean(UNATTENDED_MODE_PROPERTY)

  companion object {
    const val UNATTENDED_MODE_PROPERTY = "rdserver.unattendedMode"

    @JvmStatic
    fun getInstance(): UnattendedHostManager = service()
  }
}
