package com.jetbrains.rdserver.session

/** What a client tells about itself when it connects. */
class ConnectionParams(private val clientName: String, private val clientId: String, private val password: String? = null) {
  fun clientName(): String = clientName

  fun clientId(): String = clientId

  fun password(): String? = password
}
