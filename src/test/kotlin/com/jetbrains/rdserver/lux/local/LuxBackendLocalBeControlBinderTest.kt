/*
 * Tests the single registered LuxBackendLocalBinder. Its accept decides whether a Swing component
 * is taken over (ACCEPT_SKIP_SUBTREE) or left alone (DO_NOT_ACCEPT), and its bind returns info
 * holding the host component and a Be model. Each component is wrapped in a LuxComponentAdapter
 * with either the test's session or none. Binding needs a session, and the lifetime passed to bind
 * controls how long the console editors' painting stays suppressed. The shared lifetime is ended
 * after each test.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.*
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.swing.JPanel

class LuxBackendLocalBeControlBinderTest {
  private val lifetime = LifetimeDefinition()
  private val session = RemoteAppSessionImpl(ClientId("lux"), "lux", Protocol("lux", lifetime), lifetime)
  /**
   * single() fails construction when no binder, or more than one, is registered.
   */
  private val binder = LuxBackendLocalBinder.EP_NAME.extensionList.single()

  @AfterEach
  fun tearDown() = lifetime.terminate()

  @Test
  fun `a console is accepted and bound with its editors' painting suppressed while the binding lives`() {
    val console = LanguageConsoleImpl(null)
    val adapter = LuxComponentAdapter(console, session)
    // A console is taken over together with its subtree, while a plain JPanel is not accepted.
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(console, adapter))
    assertEquals(DO_NOT_ACCEPT, binder.accept(JPanel(), adapter))

    // A nested lifetime lets the binding end on its own without ending the session.
    val binding = lifetime.createNested()
    val info = binder.bind(binding, console, adapter)!!
    assertSame(console, info.hostComponent)
    // The model holds two BeTextBox controls, matching the two console editors checked next.
    assertEquals(2, info.model.control.descendantsOfType(BeTextBox::class.java).count())
    val editors = listOf(console.editor as EditorImpl, console.consoleEditor as EditorImpl)
    assertTrue(editors.all { it.isPaintingSuppressed })
    binding.terminate()
    // Ending the binding's lifetime restores painting on both editors.
    assertTrue(editors.none { it.isPaintingSuppressed })
  }

  @Test
  fun `no session, forbidden components, diff editors and browser panels`() {
    val console = ConsoleViewImpl(null)
    // An adapter without a session makes bind return null and leaves the editor's painting
    // untouched.
    assertNull(binder.bind(lifetime, console, LuxComponentAdapter(console, null)))
    assertFalse((console.editor as EditorImpl).isPaintingSuppressed)

    // Once the console is marked as forbidden, accept refuses it even though a session is present.
    RemoteTransferUIManager.forbidBeControlizationInLux(console)
    assertEquals(DO_NOT_ACCEPT, binder.accept(console, LuxComponentAdapter(console, session)))

    // The content component of a DIFF-kind editor is refused.
    val diff = EditorImpl(DocumentImpl("a"), null, EditorKind.DIFF).contentComponent
    assertEquals(DO_NOT_ACCEPT, binder.accept(diff, LuxComponentAdapter(diff, session)))

    val browserPanel = JBCefBrowser().component
    // A JCEF browser panel is accepted, and binding it keeps the panel itself as the host
    // component.
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(browserPanel, LuxComponentAdapter(browserPanel, session)))
    assertSame(browserPanel, binder.bind(lifetime, browserPanel, LuxComponentAdapter(browserPanel, session))!!.hostComponent)
  }
}
