/*
 * Extension point for code that must react while a remote client's app session is being set up or
 * once one of its project sessions has started; both hooks default to doing nothing, so
 * implementations override only what they need.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime

/** Told of each remote client's sessions as they start. */
interface RemoteClientSessionListener {
  fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}

  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}

  companion object {
    val EP_NAME = ExtensionPointName<RemoteClientSessionListener>("com.jetbrains.rdserver.remoteClientSessionListener")
  }
}
