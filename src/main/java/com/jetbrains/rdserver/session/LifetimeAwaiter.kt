/*
 * Suspends while the stored factory creates a client session bound to the stored lifetime
 * definition, then returns that session to the caller.
 */
package com.jetbrains.rdserver.session

import com.jetbrains.rd.platform.codeWithMe.connection.session.host.ClientSession
import com.jetbrains.rd.platform.codeWithMe.connection.session.host.ClientSessionFactory
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

internal class LifetimeAwaiter(
  private val source: ClientSessionFactory,
  private val lifetimeDefinition: LifetimeDefinition
) {
  suspend fun run(): ClientSession {
    return source.create(lifetimeDefinition)
  }
}
