// Stand-in for the protocol's tool-window model (generated style): the frontend's tool window and its state.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty

enum class BeToolWindowState { Hidden, Shown, Active }

enum class BeToolWindowPosition { Left, Right, Bottom, Top }

class BeToolWindow(
  val id: String,
  val position: BeToolWindowPosition,
  val canCloseContents: Boolean = true,
  val sideTool: Boolean = false,
  title: String = id,
) {
  val state: IOptProperty<BeToolWindowState> = OptProperty()
  val title: BeLabel = BeLabel(title)
}
