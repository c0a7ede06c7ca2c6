// Stand-in for the split-mode platform's wire from a client: its id, how it connected, its status and the session it carries.
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.connection.protocol.model.ConnectionResult
import com.jetbrains.rd.platform.codeWithMe.connection.session.host.ClientSession
import com.jetbrains.rd.platform.codeWithMe.connection.session.host.ClientSessionConnector
import com.jetbrains.rd.platform.codeWithMe.connection.session.host.ClientSessionFactory
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

class ConnectionInfo(private val token: ConnectionToken?) {
  fun token(): ConnectionToken? = token
}

class ClientWire(private val id: String, private val connectionInfo: ConnectionInfo?) {
  private val status = Property<WireStatus>(ConnectingStatus)

  fun id(): Any = id

  fun connectionInfo(): ConnectionInfo? = connectionInfo

  fun statusProperty(): IProperty<WireStatus> = status

  /** Creates the client session this wire carries; connecting it marks the wire connected. */
  fun sessionFactory(): ClientSessionFactory = ClientSessionFactory { lifetime ->
    object : ClientSession, ClientSessionConnector {
      // This Protocol has only a name and lifetime and no wire, so nothing leaves the process,
      // unlike an rd Protocol, which carries model changes over its wire.
      override val protocol: IProtocol = Protocol(id, lifetime)

      override fun connector(): ClientSessionConnector = this

      override suspend fun connect(): ConnectionResult {
        if (status.value == DisconnectedStatus) return ConnectionResult.Failed("wire $id is disconnected")
        status.value = ConnectedStatus
        return ConnectionResult.Connected
      }
    }
  }

  fun disconnect() {
    status.value = DisconnectedStatus
  }

  override fun toString() = "ClientWire($id)"
}
