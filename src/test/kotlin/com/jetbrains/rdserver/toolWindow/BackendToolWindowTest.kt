package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rdserver.ClientFixture
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JLabel

class NotesToolWindowFactory(private val available: Boolean = true) : ToolWindowFactory {
  override fun shouldBeAvailable(project: Project) = available

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JLabel("notes"), "Notes tab", false))
  }
}

class BackendToolWindowTest {
  private val client = ClientFixture()
  private val extensions = Disposer.newDisposable()
  private val manager get() = ToolWindowManager.getInstance(client.project) as BackendServerToolWindowManager

  @AfterEach
  fun tearDown() {
    Disposer.dispose(extensions)
    client.lifetime.terminate()
  }

  @Test
  fun `a client's tool window follows the frontend's state`() {
    ToolWindowEP.EP_NAME.register(ToolWindowEP("Notes", NotesToolWindowFactory::class.java.name), extensions)
    val model = BeToolWindow("Notes", BeToolWindowPosition.Left).also { it.state.set(BeToolWindowState.Shown) }

    val toolWindow = manager.registerToolWindow(client.session, model, client.lifetime)

    assertTrue(toolWindow.isVisible)
    assertEquals(1, toolWindow.contentManager.contentCount)
    assertEquals("Notes tab", toolWindow.title)
    toolWindow.hide(null)
    assertEquals(BeToolWindowState.Hidden, model.state.valueOrNull)
    toolWindow.activate(null, true, true)
    assertTrue(toolWindow.isActive)
    toolWindow.remove()
    assertTrue(toolWindow.isDisposed)
  }

  @Test
  fun `contents are made once, availability hides, icon models follow the icon, clients are apart`() {
    val model = BeToolWindow("Lazy", BeToolWindowPosition.Bottom)
    val lazy = manager.registerToolWindow(client.session, model, client.lifetime, NotesToolWindowFactory())
    assertNull(lazy.contentManagerIfCreated)
    model.state.set(BeToolWindowState.Shown)
    lazy.contentManager
    model.state.set(BeToolWindowState.Active)
    assertEquals(1, lazy.contentManager.contentCount)

    val unavailableModel = BeToolWindow("Off", BeToolWindowPosition.Right).also { it.state.set(BeToolWindowState.Shown) }
    val off = manager.registerToolWindow(client.session, unavailableModel, client.lifetime, NotesToolWindowFactory(available = false))
    assertFalse(off.isAvailable)
    assertEquals(BeToolWindowState.Hidden, unavailableModel.state.valueOrNull)
    ClientId.withClientId(client.app.clientId) { lazy.setAvailable(false) }
    assertEquals(BeToolWindowState.Hidden, model.state.valueOrNull)
    assertTrue(lazy.isShowStripeButton)

    assertNull(lazy.iconModel)
    lazy.setIcon(Square(Color.RED, 8))
    val first = lazy.iconModel!!
    assertSame(first, lazy.iconModel)
    lazy.setIcon(Square(Color.BLUE, 12))
    assertNotSame(first, lazy.iconModel)
    assertEquals(12, lazy.iconModel!!.width)

    val otherApp = RemoteAppSessionImpl(ClientId("other-${System.nanoTime()}"), "other", Protocol("other", client.lifetime), client.lifetime)
    val otherModel = BeToolWindow("Lazy", BeToolWindowPosition.Bottom).also { it.state.set(BeToolWindowState.Shown) }
    val other = manager.registerToolWindow(RemoteProjectSessionImpl(otherApp, client.project, client.lifetime), otherModel, client.lifetime,
                                           NotesToolWindowFactory())
    lazy.activate(null, true, true)
    other.activate(null, true, true)
    off.activate(null, true, true)
    assertEquals(BeToolWindowState.Shown, model.state.valueOrNull)
    assertEquals(BeToolWindowState.Active, otherModel.state.valueOrNull)
    lazy.hide(null)
    assertEquals(BeToolWindowState.Active, otherModel.state.valueOrNull)
  }

  private class Square(private val color: Color, private val size: Int) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = color
      g.fillRect(x, y, size, size)
    }

    override fun getIconWidth() = size
    override fun getIconHeight() = size
  }
}
