/*
 * Holds a listener, a lifetime definition and an app session, and each run call hands the latter
 * two to the listener's pre-initialization callback.
 */
package com.jetbrains.rdserver.session

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener

internal class AppSessionInitializer(
  private val listener: RemoteClientSessionListener,
  private val lifetimeDefinition: LifetimeDefinition,
  private val appSession: RemoteAppSessionImpl
) {
  fun run() {
    listener.beforeAppSessionInitialized(lifetimeDefinition, appSession)
  }
}
