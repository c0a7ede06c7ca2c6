// Stand-in for the host platform's structure view: a builder gives an editor's view, whose model is a tree of named elements.
package com.intellij.ide.structureView

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

interface StructureViewTreeElement {
  val presentableText: String?
  val children: Array<StructureViewTreeElement>
}

interface StructureViewModel {
  val root: StructureViewTreeElement
}

interface StructureView : Disposable {
  val treeModel: StructureViewModel

  override fun dispose() {}
}

fun interface StructureViewBuilder {
  fun createStructureView(fileEditor: FileEditor?, project: Project): StructureView
}
