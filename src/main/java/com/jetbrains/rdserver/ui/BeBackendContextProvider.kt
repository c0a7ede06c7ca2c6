package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopupPosition
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenContext
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.editors.BackendEditorHost
import javax.swing.SwingUtilities

/** Where the frontend shows something placed at a point of a host component. */
internal object BeBackendContextProvider {
  /** The editor of the session the point is in, or else the point in its window's coordinates. */
  fun getPointContext(session: ClientAppSession, point: RelativePoint, position: BePopupPosition? = null): BePopupPositionContext? {
    val component = point.originalComponent
    val editorComponent = generateSequence(component) { it.parent }.filterIsInstance<EditorComponentImpl>().firstOrNull()
    val synchronizer = editorComponent?.let { BackendEditorHost.getSynchronizer(it.editor) }
    if (synchronizer != null && BackendEditorHost.getInstance(session).tryGetSynchronizer(synchronizer.textControlId) === synchronizer) {
      return BePopupPositionEditorContext(synchronizer.textControlId, position)
    }
    val root = SwingUtilities.getRoot(component) ?: component
    val inRoot = SwingUtilities.convertPoint(component, point.originalPoint, root)
    return BePopupPositionScreenContext(BeUtil.descale(inRoot.x), BeUtil.descale(inRoot.y), position)
  }
}
