// Stand-in for the protocol's tool-window models (generated style): the tool windows the frontend has in each project, by id.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.ViewableMap

class ToolWindowModel {
  val toolWindows = ViewableMap<String, BeToolWindow>()
}

class ToolWindowModels {
  val projects = ViewableMap<RdProjectId, ToolWindowModel>()
}

val IProtocol.toolWindowModels: ToolWindowModels get() = getOrCreateExtension(ToolWindowModels::class) { ToolWindowModels() }
