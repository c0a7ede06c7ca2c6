// Stand-in for the host platform's markup models and their range highlighters.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.UserDataHolder

interface RangeHighlighter : UserDataHolder {
  val startOffset: Int
  val endOffset: Int
  val isValid: Boolean
}

interface MarkupModel {
  val document: Document
  val allHighlighters: Array<RangeHighlighter>

  fun addRangeHighlighter(startOffset: Int, endOffset: Int): RangeHighlighter
  fun removeHighlighter(highlighter: RangeHighlighter)
}
