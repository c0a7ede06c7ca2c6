/*
 * Keeps a tool window's contents in a list compared by identity, with one selected content whose
 * component fills a BorderLayout panel. Adding the first content selects it. Removing the selected
 * content selects the new first content, if there is one. Each add, remove and selection change
 * notifies the listeners with the content and its index, with the tool window session's client id
 * as the current one.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** The contents of a client's tool window; its component shows the selected one. Listeners run under the client's id. */
internal class BackendContentManager(private val toolWindow: BackendToolWindow) : ContentManager {
  private val contents = ArrayList<Content>()
  /**
   * Because the list is copy-on-write, a listener may add or remove listeners while an event is
   * being delivered.
   */
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  private val panel = JPanel(BorderLayout())
  private var selected: Content? = null

  override fun getComponent(): JComponent = panel

  override fun addContent(content: Content) {
    // Adding the same instance again is ignored and fires no event.
    if (contents.any { it === content }) return
    contents.add(content)
    fire(content, contents.size - 1) { l, e -> l.contentAdded(e) }
    if (selected == null) setSelectedContent(content)
  }

  override fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = contents.indexOfFirst { it === content }
    if (index < 0) return false
    contents.removeAt(index)
    // The new selection is made before contentRemoved fires. Example: with [A, B] and A selected,
    // removing A fires selectionChanged for B at index 0, then contentRemoved for A at index 0.
    if (selected === content) {
      selected = null
      panel.removeAll()
      contents.firstOrNull()?.let { setSelectedContent(it) }
    }
    fire(content, index) { l, e -> l.contentRemoved(e) }
    if (dispose) Disposer.dispose(content)
    return true
  }

  override fun setSelectedContent(content: Content) {
    val index = contents.indexOfFirst { it === content }
    // Selecting the current content, or one not in the list, does nothing and fires nothing.
    if (index < 0 || selected === content) return
    selected = content
    panel.removeAll()
    panel.add(content.component, BorderLayout.CENTER)
    // revalidate makes the panel lay out the newly added child.
    panel.revalidate()
    fire(content, index) { l, e -> l.selectionChanged(e) }
  }

  override fun getSelectedContent(): Content? = selected

  override fun getContents(): Array<Content> = contents.toTypedArray()

  override fun getContentCount(): Int = contents.size

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  override fun removeContentManagerListener(listener: ContentManagerListener) {
    listeners.remove(listener)
  }

  override fun dispose() {
    // The loop iterates over a copy because removeContent shrinks the contents list.
    contents.toList().forEach { removeContent(it, true) }
    listeners.clear()
  }

  private fun fire(content: Content, index: Int, action: (ContentManagerListener, ContentManagerEvent) -> Unit) {
    val event = ContentManagerEvent(this, content, index)
    ClientId.withClientId(toolWindow.session.clientId) {
      listeners.forEach { action(it, event) }
    }
  }
}
