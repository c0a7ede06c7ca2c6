package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.client.ClientAppSession
import java.awt.Component
import java.awt.Window
import javax.swing.SwingUtilities

/** A component of a window transferred to a client, with the client's session. */
class LuxComponentAdapter(val component: Component, val session: ClientAppSession?) {
  val window: Window
    get() = component as? Window ?: SwingUtilities.getWindowAncestor(component) ?: error("$component is not in a window")

  override fun toString() = "LuxComponentAdapter(${component.javaClass.simpleName}, session=$session)"
}
