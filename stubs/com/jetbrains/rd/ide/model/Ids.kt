// Stand-in for the protocol's id models (generated style).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

data class RdProjectId(val value: String)

data class RdDocumentId(val id: Int, val projectId: RdProjectId?)

data class TextControlId(val documentId: RdDocumentId, val editorId: String)

/** The frontend's view of the project solution. */
class Solution {
  private val loaded = Property(false)

  fun isLoaded(): IProperty<Boolean> = loaded
}

val IProtocol.solution: Solution get() = getOrCreateExtension(Solution::class) { Solution() }
