/*
 * Holds the port numbers treated as valid, 1 through 65535.
 */
package com.jetbrains.rdserver.portForwarding

internal object PortForwardingConfiguration {
  val validPortsRange: IntRange = 1..65535
}
