package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter

/** Walks a run of highlighters sorted by start offset. */
interface THighlighterIterator<T> : Disposable {
  val start: Int
  val end: Int
  val current: T
  val textAttributesKeys: Array<TextAttributesKey>?

  fun atEnd(): Boolean
  fun advance()

  override fun dispose() {}
}

/** Walks [items], already sorted by start offset, reading each one's range and keys through the given functions. */
internal class ListHighlighterIterator<T>(
  private val items: List<T>,
  private val startOf: (T) -> Int,
  private val endOf: (T) -> Int,
  private val keysOf: (T) -> Array<TextAttributesKey>?
) : THighlighterIterator<T> {
  private var index = 0

  override val current: T get() = items[index]
  override val start: Int get() = startOf(current)
  override val end: Int get() = endOf(current)
  override val textAttributesKeys: Array<TextAttributesKey>? get() = keysOf(current)

  override fun atEnd() = index >= items.size

  override fun advance() {
    index++
  }
}

/** The highlighter order [calculateDiff] expects: by start offset, the longer one first. */
internal val HIGHLIGHTER_ORDER: Comparator<RangeHighlighter> = compareBy<RangeHighlighter> { it.startOffset }.thenByDescending { it.endOffset }

internal fun rangeHighlighterIterator(highlighters: Collection<RangeHighlighter>): THighlighterIterator<RangeHighlighter> =
  ListHighlighterIterator(highlighters.sortedWith(HIGHLIGHTER_ORDER), { it.startOffset }, { it.endOffset }, { it.textAttributesKeys })
