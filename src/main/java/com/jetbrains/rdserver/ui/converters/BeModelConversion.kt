/*
 * Turns a Swing component tree into the Be controls the frontend shows, and keeps the two in step.
 * toBeModel picks a conversion by component type and recurses through containers and scroll panes.
 * Text components and lists get two-way bindings. Frontend-to-component changes go through
 * changeModel, which honours modelChangeTrack and the before and after hooks. Every listener is
 * tied to the lifetime passed in through bracketIfAlive, so it is removed when that lifetime ends.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import java.awt.Container
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionListener
import javax.swing.text.JTextComponent

/**
 * Converts a Swing component to the Be control the frontend shows: a component with its own [RdConverter] is converted by it,
 * the common controls here, with the component's default properties, border and size constraints.
 */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  // These two cases return their converter's result directly, so they skip the default properties,
  // tracking, border and size constraints applied below.
  @Suppress("UNCHECKED_CAST")
  when (this) {
    is NewItemSimplePopupPanel -> return NewItemSimplePopupPanelConverter().convert(this, trackOptions, lifetime)
    is JComboBox<*> -> return JComboBoxConverter<Any?>().convert(this as JComboBox<Any?>, trackOptions, lifetime)
  }
  // Branch order matters. JTextComponent, JList, JLabel and JScrollPane are all Containers, so the
  // Container branch must stay after them or they would become plain grids. A scroll pane with no
  // view becomes an empty grid, and its view is converted in the SCROLL_PANE context, which its
  // children also inherit.
  val control = when (this) {
    is JTextComponent -> toTextBox(trackOptions, lifetime)
    is JList<*> -> toTreeGrid(trackOptions, lifetime)
    is JLabel -> (text ?: "").let { with(ComponentConverterUtil) { it.toBeLabel() } }
    is JScrollPane -> viewport.view?.toBeModel(trackOptions.withContext(BeConversionContext.SCROLL_PANE), lifetime) ?: BeGrid()
    is Container -> BeGrid().apply { components.forEach { items.add(it.toBeModel(trackOptions, lifetime)) } }
    else -> BeControl()
  }
  // A plain AWT component has no JComponent properties, so its control is returned without
  // defaults, tracking, border or size constraints.
  if (this !is JComponent) return control
  with(ComponentConverterUtil) {
    control.initDefaultProperties(this@toBeModel)
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(this@toBeModel, trackOptions, control, lifetime)
    return control.withBorder(this@toBeModel, trackOptions.conversionContext)
      .withSizeConstraints(this@toBeModel, trackOptions.conversionContext)
  }
}

fun toBeModel(component: JComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  component.toBeModel(trackOptions, lifetime)

/**
 * Copies all seven options and replaces only the conversion context.
 */
private fun TrackOptions.withContext(context: BeConversionContext) =
  TrackOptions(session, componentChangeTrack, modelChangeTrack, context, beforeModelChange, afterModelChange, modelChangeComponentProvider)

/**
 * Applies a frontend-driven change only when model tracking is on, between the optional before and
 * after hooks. With tracking off, the change is dropped and the component keeps its value.
 */
private fun TrackOptions.changeModel(change: () -> Unit) {
  if (!modelChangeTrack) return
  beforeModelChange?.invoke()
  change()
  afterModelChange?.invoke()
}

private fun JTextComponent.toTextBox(trackOptions: TrackOptions, lifetime: Lifetime): BeTextBox {
  val textBox = BeTextBox(text)
  // Frontend text is written back only when it differs from the component's text. When the
  // document listener below sets the box to the current text, the echo compares equal, so the two
  // directions do not loop.
  textBox.text.change.advise(lifetime) { newText -> if (newText != text) trackOptions.changeModel { text = newText } }
  // Every document event, whether insert, remove or attribute change, resends the whole current
  // text rather than the delta.
  if (trackOptions.componentChangeTrack) {
    val listener = object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = textBox.text.set(text)
      override fun removeUpdate(e: DocumentEvent) = textBox.text.set(text)
      override fun changedUpdate(e: DocumentEvent) = textBox.text.set(text)
    }
    lifetime.bracketIfAlive({ document.addDocumentListener(listener) }, { document.removeDocumentListener(listener) })
  }
  return textBox
}

/**
 * Each row is drawn through the list's cell renderer, and the rendered component is converted with
 * component tracking off and the TREE_GRID context. The lines are built once from model.size, so
 * later model changes do not add or remove lines.
 */
private fun <T> JList<T>.toTreeGrid(trackOptions: TrackOptions, lifetime: Lifetime): BeTreeGrid {
  val grid = BeTreeGrid()
  val lines = grid.fakeRoot.children
  val cellOptions = TrackOptions(trackOptions.session, false, conversionContext = BeConversionContext.TREE_GRID)
  for (index in 0 until model.size) {
    val cell = cellRenderer.getListCellRendererComponent(this, model.getElementAt(index), index, false, false)
    lines.add(BeTreeGridLine(cell.toBeModel(cellOptions, lifetime)).apply { isSelected.set(isSelectedIndex(index)) })
  }
  lines.forEachIndexed { index, line ->
    line.isSelected.change.advise(lifetime) { selected ->
      if (selected != isSelectedIndex(index)) trackOptions.changeModel {
        if (selected) addSelectionInterval(index, index) else removeSelectionInterval(index, index)
      }
    }
  }
  if (trackOptions.componentChangeTrack) {
    // On any selection event every line is refreshed. Lines at or beyond the list's current size
    // are skipped, because the line set stays fixed while the model may shrink.
    val listener = ListSelectionListener { lines.forEachIndexed { index, line -> if (index < model.size) line.isSelected.set(isSelectedIndex(index)) } }
    lifetime.bracketIfAlive({ addListSelectionListener(listener) }, { removeListSelectionListener(listener) })
  }
  return grid
}
