// Stand-in for the split-mode platform's port forwarding errors.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

sealed class PortForwardingResult {
  data class PortOutOfValidRange(val portNumber: Int, val validRange: IntRange) : PortForwardingResult()

  data class PortAlreadyForwarded(val portNumber: Int) : PortForwardingResult()

  data class CyclicForwardingError(val portNumber: Int) : PortForwardingResult()
}
