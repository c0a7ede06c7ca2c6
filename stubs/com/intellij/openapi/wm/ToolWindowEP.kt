// Stand-in for the host platform's tool-window extension: a tool window's id and the class of its factory.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName

class ToolWindowEP(val id: String, val factoryClass: String) {
  val toolWindowFactory: ToolWindowFactory by lazy {
    Class.forName(factoryClass).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as ToolWindowFactory
  }

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}
