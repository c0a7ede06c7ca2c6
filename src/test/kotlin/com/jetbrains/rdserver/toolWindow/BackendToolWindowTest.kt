package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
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
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.awaitTrue
import com.jetbrains.rdserver.connectClient
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JLabel

/**
 * The available flag is returned from shouldBeAvailable; the class is open so that
 * OffToolWindowFactory can pass false.
 */
open class NotesToolWindowFactory(private val available: Boolean = true) : ToolWindowFactory {
  override fun shouldBeAvailable(project: Project) = available

  override fun init(toolWindow: ToolWindow) {
    // The cast fails if the manager hands init any other kind of ToolWindow.
    made += toolWindow as BackendToolWindow
  }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // Adds one content titled "Notes tab", which the tests later read as the window's title.
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JLabel("notes"), "Notes tab", false))
  }

  companion object {
    /**
     * One thread-safe list shared by every factory instance, test and client, so any lookup in it
     * has to filter by session, id and project.
     */
    val made = CopyOnWriteArrayList<BackendToolWindow>()
  }
}

class OffToolWindowFactory : NotesToolWindowFactory(available = false)

class BackendToolWindowTest {
  private val lifetime = LifetimeDefinition()
  private val project = ProjectManager.openProject("tools", "/tools")
  private val extensions = Disposer.newDisposable()
  /**
   * Looked up on every use and cast to the backend manager type.
   */
  private val manager get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

  init {
    // Registered under extensions, so tearDown removes them again.
    for (id in listOf("Notes", "Todo", "Lazy")) ToolWindowEP.EP_NAME.register(ToolWindowEP(id, NotesToolWindowFactory::class.java.name), extensions)
    ToolWindowEP.EP_NAME.register(ToolWindowEP("Off", OffToolWindowFactory::class.java.name), extensions)
  }

  @AfterEach
  fun tearDown() {
    Disposer.dispose(extensions)
    lifetime.terminate()
  }

  /**
   * Creates the project's ToolWindowModel on the client's protocol if none exists yet.
   */
  private fun frontend(client: RemoteAppSessionImpl) =
    client.protocol.toolWindowModels.projects.getOrPut(project.rdProjectId) { ToolWindowModel() }.toolWindows

  /** The frontend adds a tool window; the backend's one is the one its factory was given. */
  private fun add(client: RemoteAppSessionImpl, id: String, position: BeToolWindowPosition, state: BeToolWindowState? = null): Pair<BeToolWindow, BackendToolWindow> {
    // The state is set only when a state is given; otherwise the model keeps its default.
    val model = BeToolWindow(id, position).also { model -> state?.let(model.state::set) }
    frontend(client)[id] = model
    // last takes the newest matching window and throws if none was made.
    return model to NotesToolWindowFactory.made.last { it.session.clientId == client.clientId && it.id == id && it.project == project }
  }

  @Test
  fun `the frontend's tool windows are registered for the client's session, follow its state and go when it leaves`() {
    val (wire, client) = connectClient(lifetime, "tools")
    val (notes, notesWindow) = add(client, "Notes", BeToolWindowPosition.Left, BeToolWindowState.Shown)
    val todoWindow = add(client, "Todo", BeToolWindowPosition.Bottom).second

    // A model sent as Shown makes the window visible with its content created.
    assertTrue(notesWindow.isVisible)
    assertEquals(1, notesWindow.contentManager.contentCount)
    assertEquals("Notes tab", notesWindow.title)
    assertNull(todoWindow.contentManagerIfCreated)
    notesWindow.hide(null)
    // Hiding on the backend pushes Hidden back to the frontend's model.
    assertEquals(BeToolWindowState.Hidden, notes.state.valueOrNull)
    frontend(client).remove("Todo")
    // Removing the model from the frontend map disposes the backend window.
    assertTrue(todoWindow.isDisposed)

    notesWindow.activate(null, true, true)
    // The active window is tracked per client, so the query runs under the client's ClientId.
    assertTrue(ClientId.withClientId(client.clientId) { manager.isActiveToolWindow("Notes") })
    wire.disconnect()
    // Disposal after a disconnect is not immediate, so the test waits for it.
    awaitTrue { notesWindow.isDisposed }
    assertFalse(ClientId.withClientId(client.clientId) { manager.isActiveToolWindow("Notes") })
  }

  @Test
  fun `contents are made once, availability hides, icon models follow the icon, clients are apart`() {
    val client = connectClient(lifetime, "lazy").second
    val (model, lazy) = add(client, "Lazy", BeToolWindowPosition.Bottom)
    assertNull(lazy.contentManagerIfCreated)
    model.state.set(BeToolWindowState.Shown)
    lazy.contentManager
    model.state.set(BeToolWindowState.Active)
    // Reading contentManager creates the content; activating afterwards adds no second content, so
    // the count stays 1.
    assertEquals(1, lazy.contentManager.contentCount)

    val (unavailableModel, off) = add(client, "Off", BeToolWindowPosition.Right, BeToolWindowState.Shown)
    assertFalse(off.isAvailable)
    // Off is unavailable, so its model is pushed to Hidden even though it was sent as Shown.
    assertEquals(BeToolWindowState.Hidden, unavailableModel.state.valueOrNull)
    ClientId.withClientId(client.clientId) { lazy.setAvailable(false) }
    // Making a window unavailable under the client's id hides its model, yet the stripe button
    // stays shown.
    assertEquals(BeToolWindowState.Hidden, model.state.valueOrNull)
    assertTrue(lazy.isShowStripeButton)

    assertNull(lazy.iconModel)
    lazy.setIcon(Square(Color.RED, 8))
    val first = lazy.iconModel!!
    // iconModel is reused while the icon stays the same; setIcon with a new icon makes a new
    // model, whose width of 12 comes from that icon.
    assertSame(first, lazy.iconModel)
    lazy.setIcon(Square(Color.BLUE, 12))
    assertNotSame(first, lazy.iconModel)
    assertEquals(12, lazy.iconModel!!.width)

    val (otherModel, other) = add(connectClient(lifetime, "other").second, "Lazy", BeToolWindowPosition.Bottom, BeToolWindowState.Shown)
    lazy.activate(null, true, true)
    other.activate(null, true, true)
    off.activate(null, true, true)
    // After off is activated in the same client, lazy is no longer Active, while the other
    // client's window stays Active.
    assertEquals(BeToolWindowState.Shown, model.state.valueOrNull)
    assertEquals(BeToolWindowState.Active, otherModel.state.valueOrNull)
    lazy.hide(null)
    // Hiding lazy does not touch the other client's window.
    assertEquals(BeToolWindowState.Active, otherModel.state.valueOrNull)
  }

  /**
   * Paints a filled square of one colour, and its width and height are both size.
   */
  private class Square(private val color: Color, private val size: Int) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = color
      g.fillRect(x, y, size, size)
    }

    override fun getIconWidth() = size
    override fun getIconHeight() = size
  }
}
