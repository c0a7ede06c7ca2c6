package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

internal object BackendDebuggerHost {
  const val LUX_DEBUGGER_REGISTRY_KEY = "rdserver.debugger.lux"

  /** Whether a remote client gets the host's debugger UI as transferred Swing components rather than its own. */
  fun useLuxDebugger(session: ClientAppSession): Boolean = session.isRemote && Registry.`is`(LUX_DEBUGGER_REGISTRY_KEY)
}
