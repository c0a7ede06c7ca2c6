// Stand-in for the host platform's console view: a panel showing a console editor.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JPanel

open class ConsoleViewImpl(project: Project?) : JPanel(BorderLayout()) {
  open val editor: Editor? = EditorImpl(DocumentImpl(""), project, EditorKind.CONSOLE)

  init {
    (editor as? EditorImpl)?.let { add(it.scrollPane, BorderLayout.CENTER) }
  }
}
