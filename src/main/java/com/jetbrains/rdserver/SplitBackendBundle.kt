/*
 * Formats messages from the messages.SplitBackendBundle bundle, loaded on first use, filling
 * placeholders with MessageFormat.
 */
package com.jetbrains.rdserver

import org.jetbrains.annotations.Nls
import java.text.MessageFormat
import java.util.ResourceBundle

object SplitBackendBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.SplitBackendBundle") }

  @Nls
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
