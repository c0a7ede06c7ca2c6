// Stand-in for the host platform's embedded browser: its component is the browser's own panel.
package com.intellij.ui.jcef

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class JBCefBrowser {
  val component: JComponent = MyPanel()

  inner class MyPanel : JPanel(BorderLayout())
}
