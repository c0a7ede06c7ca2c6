// Stand-in for the split-mode platform's document synchronizer: a document the patch engine keeps in step with the frontend.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentInitialText
import com.jetbrains.rd.ide.requests.PatchEngine

class PatchEngineDocumentSynchronizer(private val engine: PatchEngine, val documentId: RdDocumentId, val document: Document) {
  /** Adds the document's whole text to the engine's open patch session. */
  fun sendInitialTextChange() {
    val session = engine.activeSession ?: throw IllegalStateException("No patch session is open")
    session.changeScope.addChange(RdDocumentInitialText(documentId, document.text))
  }
}
