/*
 * Suspends while the session's connector connects, and returns the resulting connection result to
 * the caller unchanged.
 */
package com.jetbrains.rdserver.session

import com.jetbrains.rd.platform.codeWithMe.connection.protocol.model.ConnectionResult
import com.jetbrains.rd.platform.codeWithMe.connection.session.host.ClientSession

internal class SessionAwaitAction(private val session: ClientSession) {
  suspend fun run(): ConnectionResult {
    return session.connector().connect()
  }
}
