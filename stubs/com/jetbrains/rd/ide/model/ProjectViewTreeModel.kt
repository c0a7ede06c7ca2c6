// Stand-in for the protocol's project view tree model (generated style): the frontend's copy of the project tree.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdProjectViewNode(val text: String, val isLeaf: Boolean, val children: List<Long>)

class ProjectViewTreeModel {
  val root = Property<Long?>(null)
  val nodes = ViewableMap<Long, RdProjectViewNode>()
}
