// Stand-in for the connection token a client joins with; confirmed when the host already trusts it.
package com.jetbrains.codeWithMe.connection

class ConnectionToken(private val confirmed: Boolean) {
  fun isConfirmed(): Boolean = confirmed
}
