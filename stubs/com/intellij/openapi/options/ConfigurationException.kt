// Stand-in for the host platform's ConfigurationException: settings that can't be applied, with a title for the error dialog.
package com.intellij.openapi.options

import com.intellij.openapi.util.text.HtmlChunk

class ConfigurationException(message: String, val title: String = "Cannot Save Settings") : Exception(message) {
  val messageHtml: HtmlChunk get() = HtmlChunk.text(message.orEmpty())
}
