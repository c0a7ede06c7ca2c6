/*
 * Lists the four states a client connection attempt can be reported in.
 */
package com.jetbrains.rdserver.connection

enum class ConnectionState { ACCEPTED, CONNECTION_REJECTED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }
