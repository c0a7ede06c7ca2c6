// Stand-in for the host platform's ToolWindowAnchor: the side of the frame a tool window sits at.
package com.intellij.openapi.wm

class ToolWindowAnchor private constructor(private val id: String) {
  override fun toString() = id

  companion object {
    @JvmField val TOP = ToolWindowAnchor("top")
    @JvmField val LEFT = ToolWindowAnchor("left")
    @JvmField val BOTTOM = ToolWindowAnchor("bottom")
    @JvmField val RIGHT = ToolWindowAnchor("right")
  }
}

enum class ToolWindowType { DOCKED }

enum class ToolWindowContentUiType { TABBED }
