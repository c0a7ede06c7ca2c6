// Stand-in for the protocol's markup model (generated style): the highlighters the frontend shows, per markup model.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdHighlighter(val start: Int, val end: Int, val textAttributesKeys: List<String>)

class RdMarkupModel {
  val highlighters = ViewableMap<Long, RdHighlighter>()
}

class MarkupHostModel {
  val markups = ViewableMap<Int, RdMarkupModel>()
}

val IProtocol.markupHostModel: MarkupHostModel get() = getOrCreateExtension(MarkupHostModel::class) { MarkupHostModel() }
