package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.ToolWindowModel
import com.jetbrains.rd.ide.model.toolWindowModels
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's tool-window manager on the backend: the tool windows of each client, made from the frontend's models.
 * Calls act on the tool windows of the current client ([ClientId.currentId]); the host's own are those of [ClientId.localId].
 */
class BackendServerToolWindowManager(private val project: Project) : ToolWindowManager() {
  private class Registration(val toolWindow: BackendToolWindow, val model: BeToolWindow, val lifetime: LifetimeDefinition)

  private val registrations = ConcurrentHashMap<Pair<ClientId, String>, Registration>()

  /** Registers the client's tool window [model] while [lifetime] lives; its contents are made when the client shows it. */
  fun registerToolWindow(
    session: ClientProjectSession,
    model: BeToolWindow,
    lifetime: Lifetime,
    factory: ToolWindowFactory? = findToolWindowFactory(model.id),
  ): BackendToolWindow {
    require(session.project == project) { "$session is not a session of $project" }
    val key = session.clientId to model.id
    registrations.remove(key)?.lifetime?.terminate()

    val windowLifetime = lifetime.createNested()
    val toolWindow = BackendToolWindow(model.id, session, model, factory, windowLifetime)
    val registration = Registration(toolWindow, model, windowLifetime)
    registrations[key] = registration
    windowLifetime.onTermination {
      registrations.remove(key, registration)
      Disposer.dispose(toolWindow.disposable)
    }

    toolWindow.init()
    model.state.advise(windowLifetime) { state ->
      if (state != BeToolWindowState.Hidden) toolWindow.createContentIfNeeded()
    }
    return toolWindow
  }

  fun isActiveToolWindow(id: String): Boolean = registration(id)?.model?.state?.valueOrNull == BeToolWindowState.Active

  /** Makes the tool window the client's active one; where the focus goes is the frontend's. */
  fun activateToolWindow(id: String, runnable: Runnable?, @Suppress("UNUSED_PARAMETER") autoFocusContents: Boolean = true) {
    val registration = registration(id) ?: return
    clientRegistrations().filter { it !== registration && it.model.state.valueOrNull == BeToolWindowState.Active }
      .forEach { it.model.state.set(BeToolWindowState.Shown) }
    registration.model.state.set(BeToolWindowState.Active)
    runnable?.let { ApplicationManager.getApplication().invokeLater(it) }
  }

  fun showToolWindow(id: String) {
    val state = registration(id)?.model?.state ?: return
    if (state.valueOrNull != BeToolWindowState.Active) state.set(BeToolWindowState.Shown)
  }

  /** Hides the tool window; with [hideSide], also the client's other tool windows at its side. */
  fun hideToolWindow(id: String, hideSide: Boolean) {
    val registration = registration(id) ?: return
    val hidden = if (hideSide) clientRegistrations().filter { it.toolWindow.anchor == registration.toolWindow.anchor } else listOf(registration)
    hidden.forEach { it.model.state.set(BeToolWindowState.Hidden) }
  }

  fun unregisterToolWindow(id: String) {
    registration(id)?.lifetime?.terminate()
  }

  /** The host's own tool window with this id. */
  fun getHostToolWindow(id: String): ToolWindow? = registrations[ClientId.localId to id]?.toolWindow

  private fun registration(id: String): Registration? = registrations[ClientId.currentId to id]

  private fun clientRegistrations(): List<Registration> = registrations.filterKeys { it.first == ClientId.currentId }.values.toList()
}

/** Registers the tool windows that each remote client's frontend has in a project, while the frontend keeps them and the session lives. */
internal class BackendToolWindowSessionListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    val manager = ToolWindowManager.getInstance(session.project) as BackendServerToolWindowManager
    session.appSession.protocol.toolWindowModels.projects.getOrPut(session.project.rdProjectId) { ToolWindowModel() }.toolWindows
      .view(lifetime) { windowLifetime, _, model -> manager.registerToolWindow(session, model, windowLifetime) }
  }
}
