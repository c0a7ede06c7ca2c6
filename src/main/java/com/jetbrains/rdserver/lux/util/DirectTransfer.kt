package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import javax.swing.JComponent

/**
 * The [component] as a Be control kept in step with it while [lifetime] lives. A component without a parent is placed
 * in [contextComponent], so that it gets that component's data context.
 */
fun createDirectTransferComponent(
  lifetime: Lifetime,
  session: ClientAppSession,
  component: Component,
  contextComponent: JComponent? = null,
): BeControl {
  if (contextComponent != null && component.parent == null) {
    lifetime.bracketIfAlive({ contextComponent.add(component) }, { contextComponent.remove(component) })
  }
  return component.toBeModel(TrackOptions(session), lifetime)
}
