/*
 * Checks that the highlighters in a document's markup model reach the frontend as RdHighlighter
 * entries, and that recovering the markup state sends only the differences. h adds a range
 * highlighter over "val a = 1" with optional attribute keys. calculateDiff and
 * rangeHighlighterIterator are also tested directly on lists of highlighters.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey as key
import com.intellij.openapi.editor.impl.*
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.ClientFixture
import com.jetbrains.rdserver.daemon.syntax.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class BackendMarkupHostTest {
  private val client = ClientFixture()
  private val document = DocumentImpl("val a = 1")
  private val markup = DocumentMarkupModel.forDocument(document, client.project, true)!!

  private fun h(start: Int, end: Int, vararg keys: String) =
    markup.addRangeHighlighter(start, end).apply { if (keys.isNotEmpty()) textAttributesKeys = keys.map { key(it) }.toTypedArray() }

  @AfterEach
  fun end() = client.lifetime.terminate()

  @Test
  fun `recovering the markup state sends what changed to the frontend`() {
    val keyword = h(0, 3, "KEYWORD")
    val number = h(8, 9, "NUMBER")
    val contributor = BackendMarkupHost.getInstance(client.app).getContributor(document, client.project)!!
    val frontend = client.app.protocol.markupHostModel.markups.values.single().highlighters
    var changes = 0
    frontend.adviseAddRemove(client.lifetime) { _, _, _ -> changes++ }
    // The first recovery sends both highlighters. A second recovery with nothing changed must
    // cause no add or remove on the frontend map.
    contributor.recoverMarkupState()
    assertEquals(setOf(RdHighlighter(0, 3, listOf("KEYWORD")), RdHighlighter(8, 9, listOf("NUMBER"))), frontend.values.toSet())
    changes = 0
    contributor.recoverMarkupState()
    assertEquals(0, changes)

    // A changed key, a removed highlighter and a new keyless one all show up after a single
    // recovery. A highlighter with no keys is sent with an empty list.
    number.textAttributesKeys = arrayOf(key("CONSTANT"))
    markup.removeHighlighter(keyword)
    h(4, 5)
    contributor.recoverMarkupState()
    assertEquals(setOf(RdHighlighter(4, 5, listOf()), RdHighlighter(8, 9, listOf("CONSTANT"))), frontend.values.toSet())
  }

  @Test
  fun `diff edges`() {
    // The result pairs highlighters found only in the old list with those found only in the new
    // one.
    fun diff(old: List<RangeHighlighter>, new: List<RangeHighlighter>) = calculateDiff(rangeHighlighterIterator(old), rangeHighlighterIterator(new))
    val (a, b, none) = Triple(h(0, 2, "A"), h(3, 5, "B"), listOf<RangeHighlighter>())
    assertEquals(none to none, diff(none, none))
    assertEquals(none to listOf(a, b), diff(none, listOf(b, a)))
    assertEquals(listOf(a, b) to none, diff(listOf(a, b), none))
    val otherKeys = h(3, 5, "C")
    // Same range but different keys counts as a change: b is reported as removed and otherKeys as
    // added.
    assertEquals(listOf(b) to listOf(otherKeys), diff(listOf(a, b), listOf(a, otherKeys)))
    // The iterator sorts its input, so a at 0..2 comes before b at 3..5 although b was given
    // first.
    assertEquals(listOf(a, b), rangeHighlighterIterator(listOf(b, a)).toList())
  }
}
