// Stand-in for the host platform's language console: a console with an input editor below its output.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import java.awt.BorderLayout

class LanguageConsoleImpl(project: Project?) : ConsoleViewImpl(project) {
  override val editor: EditorEx get() = super.editor as EditorEx
  val consoleEditor: EditorEx = EditorImpl(DocumentImpl(""), project, EditorKind.CONSOLE)

  init {
    add((consoleEditor as EditorImpl).scrollPane, BorderLayout.SOUTH)
  }
}
