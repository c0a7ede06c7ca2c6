// Stand-in for the host platform's message dialogs: no window is shown; the host user's answer comes from [Messages.answer],
// which the example or a test sets, and is Cancel until then.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object Messages {
  const val OK = 0
  const val YES = 0
  const val CANCEL = 2

  /** The host user's answer to a dialog, given its title and message. */
  @JvmStatic
  var answer: (title: String, message: String) -> Int = { _, _ -> CANCEL }

  @JvmStatic
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    answer(title, message)

  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int = answer(title, message)

  @JvmStatic
  fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
    answer(title, message)
  }

  @JvmStatic
  fun getWarningIcon(): Icon = SignIcon

  @JvmStatic
  fun getErrorIcon(): Icon = SignIcon

  private object SignIcon : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = g.drawString("!", x, y + 12)
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }
}
