package com.jetbrains.rdserver.example

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import javax.swing.JLabel

private fun stopsAt(name: String, block: () -> Any?) = step(name) {
  try { block() } catch (e: Throwable) {
    val cause = generateSequence(e) { it.cause }.last() as? StringIndexOutOfBoundsException ?: throw e
    cause.stackTrace.first { it.className.startsWith("com.jetbrains.rdserver") && "unpackStrings" !in it.methodName }
      .let { "stops at a hidden string (${it.fileName}:${it.lineNumber})" }
  }
}

fun exampleToolWindowAndSettingsSteps(host: ExampleHost) {
  step("tool window") {
    val factory = object : ToolWindowFactory {
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JLabel("TODO: none"), "TODO list", false))
      }
    }
    val model = BeToolWindow("TODO", BeToolWindowPosition.Bottom).also { it.state.set(BeToolWindowState.Shown) }
    val manager = ToolWindowManager.getInstance(host.project) as BackendServerToolWindowManager
    val toolWindow = manager.registerToolWindow(host.projectSession, model, host.lifetime, factory)
    val shown = "visible=${toolWindow.isVisible}, anchor=${toolWindow.anchor}, title='${toolWindow.title}'"
    toolWindow.hide(null)
    "$shown; after hide the frontend's state is ${model.state.valueOrNull}"
  }
  stopsAt("tool window mode") { BackendToolWindowModeProvider.getBackendToolWindowMode("TODO", host.projectSession) }
  stopsAt("remote settings") { BackendRemoteSettingsHost(host.lifetime, host.project, host.appSession).bind() }
}
