/*
 * Decides which Swing components in a window are bound as backend-controlled (BE-control) models,
 * and performs that binding. accept runs first on a component and returns ACCEPT_SKIP_SUBTREE for
 * well-controlizable components, permitted consoles, qualifying editors and JCEF browser panels;
 * everything else gets DO_NOT_ACCEPT. bind then converts an accepted component with toBeModel
 * under the adapter's session. It also suppresses local painting of the component's editors for
 * the binding lifetime, and reports the editor's scroll pane, or the component itself, as the
 * host.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

// Binds components using the "BE-control" approach, implemented in com.jetbrains.rdserver.ui.converters.
class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {

    /**
     * Rejects at the first failing check, in this order: forbidden by RemoteTransferUIManager,
     * diff kind, settings host window, modal dialog or modal owner chain, enclosing scroll pane.
     * Only an editor that passes all five is accepted.
     */
    private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
        val editor = component.editor

        if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) {
            return false
        }

        if (editor.editorKind == EditorKind.DIFF) {
            // diff editors are not bound here
            return false
        }

        // The safe cast and null-safe calls make a window without a root pane, or a property that
        // is absent or not exactly true, fall through to the next check.
        if ((adapter.window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
            // editors of the settings host window are not bound here
            return false
        }

        if (isWindowOrItsAncestorModal(adapter.window)) {
            // editors of modal dialogs are not bound here
            return false
        }

        // Walks up the parents of the editor's own component; any JScrollPane on that path rejects
        // the editor.
        if (component.editor.component.isInsideScrollPane()) {
            // an editor wrapped in a scroll pane is not bound here
            return false
        }

        return true
    }

    private fun shouldAcceptComponent(component: JComponent): Boolean {
        return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
    }

    /**
     * True as soon as any component on the parent chain up to the root is a JScrollPane.
     */
    private fun Component.isInsideScrollPane(): Boolean =
        TreeTraverse.pathToRoot(this) { it.parent }.any { it is JScrollPane }

    /**
     * Checks run in order and the first match wins. A console or editor that fails its own check
     * falls through to DO_NOT_ACCEPT, while JBCefBrowser.MyPanel is accepted without any further
     * test.
     */
    override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
        // try a backend-controlled instance of the component
        if (RemoteTransferUIManager.isWellBeControlizable(component)) {
            return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        }

        // special handling of consoles - treat them as single components
        if (component is ConsoleViewImpl) {
            if (shouldAcceptComponent(component)) {
                return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
            }
        }

        if (component is EditorComponentImpl) {
            // editors are checked separately
            if (shouldAcceptEditor(component, adapter)) {
                return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
            }
        }

        // bind JCEF browser panels as a whole
        if (component is JBCefBrowser.MyPanel) {
          return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        }

        return LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
    }

    /**
     * Returns null and logs an error when the adapter has no session, because TrackOptions is
     * built from it. Otherwise the BE model is created under the given lifetime before painting is
     * suppressed.
     */
    override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
        val session = adapter.session
        if (session == null) {
            logger.error("Cannot bind BE-control without a session: $adapter")
            return null
        }

        val options = TrackOptions(session = session, conversionContext = BeConversionContext.LUX)

        val entityControl = component.toBeModel(options, lifetime)
        suppressPainting(component, lifetime)

        // For an editor, the host is its scroll pane rather than the editor component; other
        // components host themselves.
        return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(entityControl), component.getHostComponent())
    }

    /**
     * Suppresses painting of the component's editors while the lifetime is alive.
     */
    private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
        // Branches are tried top to bottom, so a component matching LanguageConsoleImpl takes that
        // branch and has both its editor and its consoleEditor suppressed. The casts to EditorImpl
        // throw ClassCastException for any other editor implementation.
        when (component) {
            is EditorComponentImpl -> suppressEditorPainting(component.editor, lifetime)
            is LanguageConsoleImpl -> {
                suppressEditorPainting(component.editor as EditorImpl, lifetime)
                suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
            }
            is ConsoleViewImpl -> suppressEditorPainting(component.editor as EditorImpl, lifetime)
            is JBCefBrowser.MyPanel -> {} // nothing to suppress

            else -> logger.warn("Don't know how to suppress painting of $component")
        }
    }

    private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
        // bracketIfAlive runs the first action only while the lifetime is alive and runs the
        // second when it terminates, so painting is switched back on once the binding ends.
        lifetime.bracketIfAlive({ editor.suppressPainting(true) }, { editor.suppressPainting(false) })
    }

    private fun JComponent.getHostComponent(): JComponent = when (this) {
        is EditorComponentImpl -> this.editor.scrollPane
        else -> this
    }

    /**
     * Recurses up the owner chain, returning true at the first modal Dialog and false once a
     * window has no owner. For example, a non-modal dialog owned by a modal dialog yields true.
     */
    private fun isWindowOrItsAncestorModal(window: Window): Boolean {
        if (window is Dialog && window.isModal) {
            return true
        }
        else {
            val owner = window.owner
            if (owner == null) {
                return false
            }
            else {
                return isWindowOrItsAncestorModal(owner)
            }
        }
    }

    companion object {
        private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)
    }
}
