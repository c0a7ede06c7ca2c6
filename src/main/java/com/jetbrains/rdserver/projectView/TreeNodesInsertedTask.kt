/*
 * Captures one insertion event's node, leaf flag and children so that run() later passes them
 * unchanged to the binding's background handler.
 */
package com.jetbrains.rdserver.projectView

internal class TreeNodesInsertedTask(
    private val binding: BackendProjectViewPaneBinding,
    private val node: Any?,
    private val isLeaf: Boolean,
    private val children: List<BackendProjectViewPaneBinding.ChildInfo>
) {
    suspend fun run() {
        binding.treeNodesInsertedBackground(node, isLeaf, children)
    }
}
