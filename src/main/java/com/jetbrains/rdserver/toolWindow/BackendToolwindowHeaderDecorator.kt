package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.InternalDecorator

/** The panel that frames a client's tool window on the backend; its header is drawn by the frontend. */
internal class BackendToolwindowHeaderDecorator(private val toolWindow: BackendToolWindow) : InternalDecorator() {
  override fun getToolWindow(): ToolWindow = toolWindow
}
