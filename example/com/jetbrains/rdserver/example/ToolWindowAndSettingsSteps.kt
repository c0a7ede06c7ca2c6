package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.ToolWindowModel
import com.jetbrains.rd.ide.model.toolWindowModels
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import javax.swing.JLabel

/** A plug-in's TODO tool window; the frontend shows what it makes for each client. */
class TodoToolWindowFactory : ToolWindowFactory {
  /**
   * Adds one content holding a label, then records the window in made.
   */
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JLabel("TODO: none"), "TODO list", false))
    made += toolWindow
  }

  companion object {
    /**
     * Shared by all instances and never cleared, so single() in the step fails unless the factory
     * ran exactly once.
     */
    val made = ArrayList<ToolWindow>()
  }
}

fun exampleToolWindowAndSettingsSteps(host: ExampleHost) {
  step("tool window") {
    ToolWindowEP.EP_NAME.register(ToolWindowEP("TODO", TodoToolWindowFactory::class.java.name), host.projectSession)
    val frontend = host.appSession.protocol.toolWindowModels.projects.getOrPut(host.project.rdProjectId) { ToolWindowModel() }.toolWindows
    // Shown is set before the model is added, so it enters the map already shown.
    val model = BeToolWindow("TODO", BeToolWindowPosition.Bottom).also { it.state.set(BeToolWindowState.Shown) }
    frontend["TODO"] = model
    // A second window, Problems, with no factory registered for it here.
    frontend["Problems"] = BeToolWindow("Problems", BeToolWindowPosition.Bottom)
    val toolWindow = TodoToolWindowFactory.made.single()
    val shown = "visible=${toolWindow.isVisible}, anchor=${toolWindow.anchor}, title='${toolWindow.title}'"
    val manager = ToolWindowManager.getInstance(host.project) as BackendServerToolWindowManager
    // The hide runs under the client's id. The frontend model's state is read after it, so the
    // output shows what the hide left there; valueOrNull prints null if the state was never set.
    ClientId.withClientId(host.appSession.clientId) { manager.hideToolWindow("TODO", false) }
    "$shown; after hide the frontend's state is ${model.state.valueOrNull}"
  }
  step("tool window mode") { BackendToolWindowModeProvider.getBackendToolWindowMode("TODO", host.projectSession) }
  step("remote settings") { BackendRemoteSettingsHost(host.lifetime, host.project, host.appSession).bind() }
}
