/*
 * Compares two highlighter sequences, both sorted by start with longer ranges first, in one merge
 * pass, and returns what disappeared from the old one and what appeared in the new one; a pair
 * with the same position but a different range end or different keys counts as both. The extension
 * property stores the text attribute keys on a RangeHighlighter as user data.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData
import java.util.Arrays

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>,
  new: THighlighterIterator<TNew>
): Pair<List<TOld>, List<TNew>> {
  val removed = arrayListOf<TOld>()
  val added = arrayListOf<TNew>()

  while (!old.atEnd() || !new.atEnd()) {
    // An old entry that starts before the current new one cannot pair with anything later on the
    // new side, so it counts as removed.
    while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
      // highlighter was removed
      removed += old.current
      old.advance()
    }
    // A new entry counts as added when it starts earlier, or when it has the same start but the
    // old entry reaches further.
    while (!new.atEnd() && (old.atEnd() || new.start < old.start || old.end > new.end)) {
      // highlighter was added
      added += new.current
      new.advance()
    }
    if (old.atEnd() || new.atEnd()) continue
    // Example: old [5,10) and new [5,12) with equal keys pass both loops above, because 10 > 12 is
    // false, so they pair here and the differing ends mark them as modified.
    if (old.start != new.start || old.end != new.end || !Arrays.equals(old.textAttributesKeys, new.textAttributesKeys)) {
      // highlighter was modified
      removed += old.current
      added += new.current
    }
    new.advance()
    old.advance()
  }
  assert(old.atEnd() && new.atEnd())
  return Pair(removed, added)
}

/**
 * Disposes the iterator even when reading an element throws.
 */
inline fun <T> THighlighterIterator<T>.toList(): List<T> =
  mutableListOf<T>().also { list ->
    try {
      while (!atEnd()) {
        list += current
        advance()
      }
    }
    finally {
      dispose()
    }
  }
