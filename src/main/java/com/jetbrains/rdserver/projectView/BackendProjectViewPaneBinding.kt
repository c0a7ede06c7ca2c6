package com.jetbrains.rdserver.projectView

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.ProjectViewTreeModel
import com.jetbrains.rd.ide.model.RdProjectViewNode
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.IdentityHashMap
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel

/** Keeps the frontend's [ProjectViewTreeModel] equal to a project view pane's Swing [TreeModel]. */
internal class BackendProjectViewPaneBinding(
  lifetime: Lifetime,
  private val treeModel: TreeModel,
  private val model: ProjectViewTreeModel
) {
  /** One inserted or removed child: its node and its index under the parent. */
  class ChildInfo(val node: Any, val index: Int)

  private val ids = IdentityHashMap<Any, Long>()
  private val nodes = HashMap<Long, Any>()
  private var nextId = 0L
  private val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

  private val listener = object : TreeModelListener {
    override fun treeNodesChanged(e: TreeModelEvent) {}

    override fun treeNodesInserted(e: TreeModelEvent) {
      val parent = e.treePath.lastPathComponent
      val isLeaf = treeModel.isLeaf(parent)
      val children = childInfos(e)
      queue.trySend { TreeNodesInsertedTask(this@BackendProjectViewPaneBinding, parent, isLeaf, children).invokeSuspend() }
    }

    override fun treeNodesRemoved(e: TreeModelEvent) {
      val parent = e.treePath.lastPathComponent
      val isLeaf = treeModel.isLeaf(parent)
      val children = childInfos(e)
      queue.trySend { TreeNodesRemovedTask(this@BackendProjectViewPaneBinding, parent, isLeaf, children).invokeSuspend() }
    }

    override fun treeStructureChanged(e: TreeModelEvent) {
      val root = treeModel.root
      queue.trySend { TreeStructureChangedTask(this@BackendProjectViewPaneBinding, root).invokeSuspend() }
    }
  }

  init {
    lifetime.coroutineScope.launch {
      for (task in queue) {
        try {
          task()
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (t: Throwable) {
          LOG.error(t)
        }
      }
    }
    treeModel.addTreeModelListener(listener)
    lifetime.onTermination {
      treeModel.removeTreeModelListener(listener)
      queue.close()
    }
    treeModel.root?.let { root -> queue.trySend { TreeStructureChangedTask(this, root).invokeSuspend() } }
  }

  /** Returns once the tree-model events queued so far have reached the frontend's model. */
  suspend fun waitForModelReady() {
    val done = CompletableDeferred<Unit>()
    queue.send {
      WaitTreeModelReadyTask().invokeSuspend()
      done.complete(Unit)
    }
    done.await()
  }

  fun startSyncingSuspending(root: Any) {
    ids.clear()
    nodes.clear()
    model.nodes.clear()
    model.root.set(putSubtree(root))
  }

  fun treeNodesInsertedBackground(node: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    val parentId = ids[node] ?: return
    val parent = model.nodes[parentId] ?: return
    val childIds = parent.children.toMutableList()
    for (child in children.sortedBy { it.index }) {
      if (ids[child.node]?.let { it in childIds } == true) continue
      childIds.add(child.index.coerceIn(0, childIds.size), putSubtree(child.node))
    }
    model.nodes[parentId] = parent.copy(isLeaf = isLeaf, children = childIds)
  }

  fun treeNodesRemovedBackground(node: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    val parentId = ids[node] ?: return
    val parent = model.nodes[parentId] ?: return
    val removed = children.mapNotNullTo(HashSet()) { ids[it.node] }
    removed.forEach(::removeSubtree)
    model.nodes[parentId] = parent.copy(isLeaf = isLeaf, children = parent.children.filter { it !in removed })
  }

  private fun childInfos(e: TreeModelEvent): List<ChildInfo> = e.children.orEmpty().mapIndexed { i, child -> ChildInfo(child, e.childIndices[i]) }

  private fun putSubtree(node: Any): Long {
    val id = ids.getOrPut(node) { nextId++ }
    nodes[id] = node
    val children = (0 until treeModel.getChildCount(node)).map { putSubtree(treeModel.getChild(node, it)) }
    model.nodes[id] = RdProjectViewNode(node.toString(), treeModel.isLeaf(node), children)
    return id
  }

  private fun removeSubtree(id: Long) {
    nodes.remove(id)?.let { ids.remove(it) }
    model.nodes.remove(id)?.children?.forEach(::removeSubtree)
  }

  private companion object {
    val LOG = logger<BackendProjectViewPaneBinding>()
  }
}
