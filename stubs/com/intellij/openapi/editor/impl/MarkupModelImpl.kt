// Stand-in for the host platform's markup models: a document's (per project) or an editor's highlighters held in memory.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MarkupModelImpl(override val document: Document) : MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighterImpl>()

  override val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

  override fun addRangeHighlighter(startOffset: Int, endOffset: Int): RangeHighlighter =
    RangeHighlighterImpl(startOffset, endOffset).also { highlighters.add(it) }

  override fun removeHighlighter(highlighter: RangeHighlighter) {
    if (highlighters.remove(highlighter)) (highlighter as RangeHighlighterImpl).isValid = false
  }

  /**
   * The offsets stay fixed when the document text changes, unlike the platform's highlighters,
   * which move with edits.
   */
  private class RangeHighlighterImpl(override val startOffset: Int, override val endOffset: Int) : UserDataHolderBase(), RangeHighlighter {
    @Volatile override var isValid = true

    override fun toString() = "RangeHighlighter[$startOffset,$endOffset]"
  }

  companion object {
    private val EDITOR_MARKUP = Key<MarkupModel>("EditorMarkupModel")

    @JvmStatic
    fun forEditor(editor: Editor): MarkupModel = synchronized(editor) {
      editor.getUserData(EDITOR_MARKUP) ?: MarkupModelImpl(editor.document).also { editor.putUserData(EDITOR_MARKUP, it) }
    }
  }
}

object DocumentMarkupModel {
  private val MODELS = Key<ConcurrentHashMap<Project, MarkupModel>>("DocumentMarkupModels")

  @JvmStatic
  fun forDocument(document: Document, project: Project, create: Boolean): MarkupModel? {
    val models = synchronized(document) {
      document.getUserData(MODELS) ?: ConcurrentHashMap<Project, MarkupModel>().also { document.putUserData(MODELS, it) }
    }
    return if (create) models.computeIfAbsent(project) { MarkupModelImpl(document) } else models[project]
  }
}
