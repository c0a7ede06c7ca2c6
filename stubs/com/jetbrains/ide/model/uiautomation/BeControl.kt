// Stand-in for the protocol's Be control models (generated style): the base control and labels.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

enum class ControlVisibility { Visible, Hidden }

open class BeControl {
  val visible: IProperty<ControlVisibility> = Property(ControlVisibility.Visible)
  val enabled: IProperty<Boolean> = Property(true)
  val focusable: IProperty<Boolean> = Property(true)
  val tooltip: IProperty<String?> = Property(null)
  val controlId: IProperty<String> = Property("")
  val dataId: IOptProperty<String> = OptProperty()
  val border: IProperty<BeBorder?> = Property(null)
  val margin: IProperty<BeMargin?> = Property(null)
  val preferredSize: IProperty<BeSize?> = Property(null)
  val minSize: IProperty<BeSize?> = Property(null)
  val maxSize: IProperty<BeSize?> = Property(null)
  val customShortcuts: MutableList<BeCustomShortcut> = java.util.concurrent.CopyOnWriteArrayList()
}

abstract class BeAbstractText : BeControl() {
  val shortcutIndex: IProperty<Int> = Property(-1)
}

class BeLabel(text: String = "", val multiline: Boolean = false) : BeAbstractText() {
  val text: IProperty<String> = Property(text)
}
