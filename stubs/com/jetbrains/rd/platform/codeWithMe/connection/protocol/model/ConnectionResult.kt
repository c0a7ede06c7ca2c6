// Stand-in for the split-mode platform's connection result model.
package com.jetbrains.rd.platform.codeWithMe.connection.protocol.model

sealed class ConnectionResult {
  object Connected : ConnectionResult()

  class Failed(val reason: String) : ConnectionResult()
}
