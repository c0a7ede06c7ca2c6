/*
 * Provides the package logger and wraps a protocol RdCefFrame as a CefFrame whose identifier and
 * URL are read from the model on every call, not copied.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdCefFrame
import org.cef.browser.CefFrame

internal val LOG: Logger = Logger.getInstance("#com.jetbrains.rdserver.cef")

internal fun RdCefFrame.fromModel(): CefFrame {
  val model = this
  return object : CefFrame {
    override fun getIdentifier(): String = model.identifier

    override fun getURL(): String = model.url
  }
}
