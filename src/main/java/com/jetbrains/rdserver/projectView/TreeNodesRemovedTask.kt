/*
 * Captures one removal event's node, leaf flag and children so that run() later passes them
 * unchanged to the binding's background handler.
 */
package com.jetbrains.rdserver.projectView

internal class TreeNodesRemovedTask(
    private val binding: BackendProjectViewPaneBinding,
    private val node: Any?,
    private val isLeaf: Boolean,
    private val children: List<BackendProjectViewPaneBinding.ChildInfo>
) {
    suspend fun run() {
        binding.treeNodesRemovedBackground(node, isLeaf, children)
    }
}
