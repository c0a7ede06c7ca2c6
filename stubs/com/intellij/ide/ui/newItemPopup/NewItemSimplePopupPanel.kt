// Stand-in for the host platform's "new item" popup panel: a name field above whatever the caller adds, and the action
// that applies the entered name.
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.BorderLayout
import java.awt.event.InputEvent
import javax.swing.JPanel
import javax.swing.JTextField

open class NewItemSimplePopupPanel : JPanel(BorderLayout()) {
  var applyAction: Consumer<in InputEvent> = Consumer { }

  init {
    add(JTextField(), BorderLayout.NORTH)
  }
}
