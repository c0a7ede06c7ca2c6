// Stand-in for the protocol's project view tree model (generated style): the frontend's copy of each project's tree,
// and the ids of the nodes the client selected in it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdProjectViewNode(val text: String, val isLeaf: Boolean, val children: List<Long>)

class ProjectViewTreeModel {
  val root = Property<Long?>(null)
  val nodes = ViewableMap<Long, RdProjectViewNode>()
  val selection = Property<List<Long>>(emptyList())
}

class ProjectViewTreeModels {
  val projects = ViewableMap<RdProjectId, ProjectViewTreeModel>()
}

val IProtocol.projectViewTreeModels: ProjectViewTreeModels get() = getOrCreateExtension(ProjectViewTreeModels::class) { ProjectViewTreeModels() }
