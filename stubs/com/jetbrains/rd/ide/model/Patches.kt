// Stand-in for the protocol's patch models (generated style): changes to documents and editors, sent in one patch.
package com.jetbrains.rd.ide.model

abstract class RdPatchChange

data class RdDocumentInitialText(val documentId: RdDocumentId, val text: String) : RdPatchChange()

data class RdCaretState(val textControlId: TextControlId, val offset: Int) : RdPatchChange()

data class RdPatch(val name: String, val changes: List<RdPatchChange>)
