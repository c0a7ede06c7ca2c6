// Stand-in for the split-mode platform's wire states.
package com.jetbrains.rd.platform.codeWithMe.connection

sealed class WireStatus

object ConnectingStatus : WireStatus()

object ConnectedStatus : WireStatus()

object DisconnectedStatus : WireStatus()
