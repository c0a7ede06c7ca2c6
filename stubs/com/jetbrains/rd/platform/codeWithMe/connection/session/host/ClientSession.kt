// Stand-in for the split-mode platform's client sessions on the host side: a connected client's protocol and its connector.
package com.jetbrains.rd.platform.codeWithMe.connection.session.host

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.platform.codeWithMe.connection.protocol.model.ConnectionResult
import com.jetbrains.rd.util.lifetime.Lifetime

interface ClientSessionConnector {
  suspend fun connect(): ConnectionResult
}

interface ClientSession {
  val protocol: IProtocol

  fun connector(): ClientSessionConnector
}

fun interface ClientSessionFactory {
  suspend fun create(lifetime: Lifetime): ClientSession
}
