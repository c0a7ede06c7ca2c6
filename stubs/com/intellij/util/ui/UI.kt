// Stand-in for the host platform's UI helpers: scaled insets, theme border names and mnemonics.
package com.intellij.util.ui

import java.awt.Insets

class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right)

object JBUI {
  object CurrentTheme {
    object StatusBar {
      object Widget {
        @JvmStatic
        fun borderName(): String = "StatusBar.Widget.border"

        @JvmStatic
        fun iconBorderName(): String = "StatusBar.Widget.iconBorder"
      }
    }
  }
}

/** Mnemonics are marked with '&' before the letter; "&&" is a literal '&'. */
object UIUtil {
  private fun mnemonicMark(text: String): Int {
    var i = 0
    while (i < text.length - 1) {
      if (text[i] == '&') { if (text[i + 1] != '&') return i; i++ }
      i++
    }
    return -1
  }

  @JvmStatic
  fun getDisplayMnemonicIndex(text: String): Int = mnemonicMark(text)

  @JvmStatic
  fun removeMnemonic(s: String): String = mnemonicMark(s).let { if (it < 0) s else s.removeRange(it, it + 1) }
}
