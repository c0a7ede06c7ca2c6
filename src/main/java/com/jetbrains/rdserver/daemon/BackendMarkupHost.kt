/*
 * Mirrors the host's markup highlighters to a remote frontend. One BackendMarkupHost per app
 * session maps each markup model, either a document's within a project or an editor's, to a
 * MarkupContributor, and registers a fresh RdMarkupModel for it in the protocol's markup map. A
 * contributor remembers what it last sent; recoverMarkupState diffs that against the model's
 * current valid highlighters and sends only the removals and additions, giving every new
 * highlighter a fresh id.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdHighlighter
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.markupHostModel
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.daemon.syntax.ListHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.rangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import java.util.IdentityHashMap

/** Sends the host's markup models (a document's in a project, or an editor's) to the session's frontend. */
internal class BackendMarkupHost(private val session: ClientAppSession) {
  /**
   * Keyed by object identity, so each markup model instance gets its own contributor whatever its
   * equals says; this class only ever adds entries.
   */
  private val contributors = IdentityHashMap<MarkupModel, MarkupContributor>()

  fun getContributor(document: Document, project: Project): MarkupContributor? =
    DocumentMarkupModel.forDocument(document, project, false)?.let(::contributorFor)

  fun getContributor(editor: Editor): MarkupContributor? = contributorFor(editor.markupModel)

  private fun contributorFor(markupModel: MarkupModel): MarkupContributor = synchronized(contributors) {
    contributors.getOrPut(markupModel) {
      val rdModel = RdMarkupModel()
      // The key is the map size before this insertion, so models get 0, 1, 2 and so on in the
      // order they are first seen; this stays unique because entries are never removed here.
      session.protocol.markupHostModel.markups[contributors.size] = rdModel
      MarkupContributor(markupModel, rdModel)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): BackendMarkupHost = session.service<BackendMarkupHost>()
  }
}

/** One markup model's highlighters as the frontend last got them. */
internal class MarkupContributor(private val markupModel: MarkupModel, private val rdModel: RdMarkupModel) {
  private class Sent(val id: Long, val highlighter: RangeHighlighter, val start: Int, val end: Int, val keys: Array<TextAttributesKey>?)

  private var sent = emptyList<Sent>()
  private var nextId = 0L

  /** Sends the frontend what changed since the last time: the removed highlighters and the added or changed ones. */
  fun recoverMarkupState() = synchronized(this) {
    val current = markupModel.allHighlighters.filter { it.isValid }
    // A highlighter whose range or keys changed appears in both lists, so it is removed under its
    // old id and re-sent under a new one.
    val (removed, added) = calculateDiff(ListHighlighterIterator(sent, { it.start }, { it.end }, { it.keys }), rangeHighlighterIterator(current))
    for (old in removed) rdModel.highlighters.remove(old.id)
    // Ids only grow and are never reused, so a highlighter that is removed and added again gets a
    // new id.
    val fresh = added.map { Sent(nextId++, it, it.startOffset, it.endOffset, it.textAttributesKeys) }
    for (new in fresh) rdModel.highlighters[new.id] = RdHighlighter(new.start, new.end, new.keys.orEmpty().map { it.externalName })
    val removedIds = removed.mapTo(HashSet()) { it.id }
    // Kept in the order rangeHighlighterIterator uses (start ascending, longer first), because
    // calculateDiff walks both sides in step and relies on that order.
    sent = (sent.filter { it.id !in removedIds } + fresh).sortedWith(compareBy<Sent> { it.start }.thenByDescending { it.end })
  }
}
