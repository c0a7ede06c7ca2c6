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
  step("tool window mode") { BackendToolWindowModeProvider.getBackendToolWindowMode("TODO", host.projectSession) }
  step("remote settings") { BackendRemoteSettingsHost(host.lifetime, host.project, host.appSession).bind() }
}
