// Stand-in for the Be-model builders: vertical grids, combo boxes, borders, margins and sizes.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.rd.util.lifetime.Lifetime

class BeGridBuilder {
  internal val rows = ArrayList<BeControl>()

  fun row(content: () -> BeControl) {
    rows.add(content())
  }
}

fun verticalGrid(init: BeGridBuilder.() -> Unit): BeGrid = BeGrid().apply { items.addAll(BeGridBuilder().apply(init).rows) }

/** A combo box of [items] shown by [itemRepresentation]; the frontend's selection of an item is passed to [onFlipSelectedItem]. */
fun <T> Lifetime.combobox(items: List<T>, selected: T, id: String, onFlipSelectedItem: (T) -> Unit, itemRepresentation: (T) -> BeControl): BeComboBox =
  BeComboBox().apply {
    controlId.set(id)
    values.addAll(items.map(itemRepresentation))
    selectedIndex.set(items.indexOf(selected))
    selectedIndex.change.advise(this@combobox) { index -> items.getOrNull(index)?.let(onFlipSelectedItem) }
  }

fun <T : BeControl> T.withBorder(border: BeBorder): T = apply { this.border.set(border) }

fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin.set(margin) }

fun <T : BeControl> T.withPreferredSize(width: Int, height: Int): T = apply { preferredSize.set(BeSize(width, height)) }

fun <T : BeControl> T.withMaxSize(width: Int, height: Int): T = apply { maxSize.set(BeSize(width, height)) }

fun <T : BeControl> T.withMinSize(width: Int, height: Int): T = apply { minSize.set(BeSize(width, height)) }
