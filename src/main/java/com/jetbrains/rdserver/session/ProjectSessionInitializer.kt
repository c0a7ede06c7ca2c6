/*
 * Tells the listener that a project session is initialized, then marks the solution as loaded.
 */
package com.jetbrains.rdserver.session

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

internal class ProjectSessionInitializer(
  private val listener: RemoteClientSessionListener,
  private val lifetimeDefinition: LifetimeDefinition,
  private val projectSession: RemoteProjectSessionImpl,
  private val solution: Solution
) {
  fun run() {
    listener.projectSessionInitialized(lifetimeDefinition, projectSession)
    // Set after the listener call, so the loaded flag turns true only if the listener returns
    // without throwing.
    solution.isLoaded().set(true)
  }
}
