// Stand-in for the split-mode platform's forwarded ports: a port, its counterpart on the other side and how it is forwarded.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType { DIRECT, REVERSED }

/** How a port is forwarded: for every client, for one client in a direction, or exposed to the outside. */
sealed class PortConfiguration {
  object Global : PortConfiguration()

  class PerClient(val direction: PortDirectionType) : PortConfiguration()

  object Exposed : PortConfiguration()
}

/** A port forwarded from [targetPortNumber] to [counterpartPortNumber] on the other side. */
data class ForwardedPort(val configuration: PortConfiguration, val targetPortNumber: Int, val counterpartPortNumber: Int)

fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.Global

fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.PerClient && configuration.direction == PortDirectionType.DIRECT

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.PerClient && configuration.direction == PortDirectionType.REVERSED

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.Exposed
