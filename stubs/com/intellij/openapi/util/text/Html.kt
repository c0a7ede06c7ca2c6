// Stand-in for the host platform's HTML builders: chunks of escaped text and elements, and a builder that joins them.
package com.intellij.openapi.util.text

abstract class HtmlChunk {
  abstract fun appendTo(builder: StringBuilder)

  override fun toString() = buildString { appendTo(this) }

  class Element internal constructor(private val tag: String, private val children: List<HtmlChunk> = emptyList()) : HtmlChunk() {
    fun children(chunks: List<HtmlChunk>) = Element(tag, children + chunks)

    override fun appendTo(builder: StringBuilder) {
      if (children.isEmpty()) {
        builder.append("<$tag/>")
        return
      }
      builder.append("<$tag>")
      children.forEach { it.appendTo(builder) }
      builder.append("</$tag>")
    }
  }

  private class Text(private val text: String) : HtmlChunk() {
    override fun appendTo(builder: StringBuilder) {
      text.forEach {
        when (it) {
          '<' -> builder.append("&lt;")
          '>' -> builder.append("&gt;")
          '&' -> builder.append("&amp;")
          '"' -> builder.append("&quot;")
          else -> builder.append(it)
        }
      }
    }
  }

  companion object {
    @JvmStatic
    fun html(): Element = Element("html")

    @JvmStatic
    fun br(): Element = Element("br")

    @JvmStatic
    fun text(text: String): HtmlChunk = Text(text)
  }
}

class HtmlBuilder {
  private val chunks = ArrayList<HtmlChunk>()

  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { chunks.add(chunk) }

  fun br(): HtmlBuilder = append(HtmlChunk.br())

  fun wrapWith(element: HtmlChunk.Element): HtmlChunk.Element = element.children(chunks)
}
