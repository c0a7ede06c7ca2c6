package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession

/** The nodes a client had selected in its project view when it ran an action. */
class BackendProjectViewSelection(private val nodes: List<AbstractTreeNode<*>>) {
  /** The selected nodes that belong to the session's project. */
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> =
    nodes.filter { it.project == null || it.project == session.project }
}
