/*
 * Mirrors a Swing tree model into the frontend's model. Each node object gets a Long id, compared
 * by identity, and each id gets an RdProjectViewNode holding text, leaf flag and child ids.
 * Listener callbacks capture the event data right away and queue a task. One coroutine in the
 * lifetime's scope runs the tasks in order, so updates never interleave, and a task that fails is
 * logged without stopping the loop. Construction queues a full rebuild from the root.
 * waitForModelReady queues a marker behind earlier tasks. Termination detaches the listener and
 * closes the queue.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.ProjectViewTreeModel
import com.jetbrains.rd.ide.model.RdProjectViewNode
import com.jetbrains.rd.ide.model.projectViewTreeModels
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeModel

/** Keeps the frontend's [ProjectViewTreeModel] equal to a project view pane's Swing [TreeModel]. */
internal class BackendProjectViewPaneBinding(
  lifetime: Lifetime,
  private val treeModel: TreeModel,
  private val model: ProjectViewTreeModel
) {
  /** One inserted or removed child: its node and its index under the parent. */
  class ChildInfo(val node: Any, val index: Int)

  /**
   * Identity keys give two distinct node objects that are equal by equals() separate ids. The
   * reverse map from ids to nodes lets selection turn frontend ids back into nodes.
   */
  private val ids = IdentityHashMap<Any, Long>()
  private val nodes = ConcurrentHashMap<Long, Any>()
  /**
   * Ids only grow. startSyncingSuspending clears the maps but not this counter, so ids made after
   * a rebuild never reuse earlier numbers.
   */
  private var nextId = 0L
  /**
   * With unlimited capacity, trySend from a listener never fails for lack of room. It fails only
   * after close, and then the event is dropped.
   */
  private val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

  private val listener = object : TreeModelListener {
    override fun treeNodesChanged(e: TreeModelEvent) {
      // A changed-event with no children refers to the last node of its path itself, as happens
      // for the root.
      val changed = e.children?.toList() ?: listOf(e.treePath.lastPathComponent)
      queue.trySend { treeNodesChangedBackground(changed) }
    }

    override fun treeNodesInserted(e: TreeModelEvent) {
      val parent = e.treePath.lastPathComponent
      // The leaf flag and the children are read now, at event time, because the Swing model may
      // have changed again by the time the queued task runs.
      val isLeaf = treeModel.isLeaf(parent)
      val children = childInfos(e)
      queue.trySend { TreeNodesInsertedTask(this@BackendProjectViewPaneBinding, parent, isLeaf, children).run() }
    }

    override fun treeNodesRemoved(e: TreeModelEvent) {
      val parent = e.treePath.lastPathComponent
      val isLeaf = treeModel.isLeaf(parent)
      val children = childInfos(e)
      queue.trySend { TreeNodesRemovedTask(this@BackendProjectViewPaneBinding, parent, isLeaf, children).run() }
    }

    override fun treeStructureChanged(e: TreeModelEvent) {
      // Only the current root is captured, and the task receives the binding together with it.
      val root = treeModel.root
      queue.trySend { TreeStructureChangedTask(this@BackendProjectViewPaneBinding, root).run() }
    }
  }

  init {
    lifetime.coroutineScope.launch {
      // The loop ends once the channel is closed and drained, or when the scope is cancelled.
      for (task in queue) {
        try {
          task()
        }
        catch (e: CancellationException) {
          // Cancellation is rethrown so that the end of the lifetime stops the loop instead of
          // being logged as an error.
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
    // With a null root nothing is queued here, and the tree is first mirrored on a later
    // structure-change event.
    treeModel.root?.let { root -> queue.trySend { TreeStructureChangedTask(this, root).run() } }
  }

  /** Returns once the tree-model events queued so far have reached the frontend's model. */
  suspend fun waitForModelReady() {
    // The deferred completes only when the marker task runs, which is after every task queued
    // before it. send throws if the queue is already closed.
    val done = CompletableDeferred<Unit>()
    queue.send {
      WaitTreeModelReadyTask().run()
      done.complete(Unit)
    }
    done.await()
  }

  /**
   * Rebuilds from scratch. It clears both id maps and the frontend's nodes, rebuilds the tree from
   * root, and publishes the root's id.
   */
  fun startSyncingSuspending(root: Any) {
    ids.clear()
    nodes.clear()
    model.nodes.clear()
    model.root.set(putSubtree(root))
  }

  fun treeNodesInsertedBackground(node: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    // Events under a parent that is not mirrored yet are ignored.
    val parentId = ids[node] ?: return
    val parent = model.nodes[parentId] ?: return
    val childIds = parent.children.toMutableList()
    // Children are inserted in ascending index order, so each index counts positions after the
    // earlier inserts. Each index is clamped to the list size. Example: with childIds [5, 6], a
    // child at index 4 goes to position 2.
    for (child in children.sortedBy { it.index }) {
      // A child already listed under this parent, for example one picked up by an earlier rebuild,
      // is not added twice.
      if (ids[child.node]?.let { it in childIds } == true) continue
      childIds.add(child.index.coerceIn(0, childIds.size), putSubtree(child.node))
    }
    // Writing the copied node back is what publishes the new child list and leaf flag to the
    // frontend.
    model.nodes[parentId] = parent.copy(isLeaf = isLeaf, children = childIds)
  }

  fun treeNodesChangedBackground(changed: List<Any>) {
    for (node in changed) {
      val id = ids[node] ?: continue
      // Only the text (from toString) and the leaf flag are refreshed. The children stay as they
      // are.
      model.nodes[id]?.let { model.nodes[id] = it.copy(text = node.toString(), isLeaf = treeModel.isLeaf(node)) }
    }
  }

  /** The tree nodes of the frontend's selected nodes. */
  val selection: BackendProjectViewSelection
    get() = BackendProjectViewSelection(model.selection.value.mapNotNull { (nodes[it] as? DefaultMutableTreeNode)?.userObject as? AbstractTreeNode<*> })

  fun treeNodesRemovedBackground(node: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    val parentId = ids[node] ?: return
    val parent = model.nodes[parentId] ?: return
    // Children without an id are skipped. A set makes the filter below a cheap membership test.
    val removed = children.mapNotNullTo(HashSet()) { ids[it.node] }
    removed.forEach(::removeSubtree)
    model.nodes[parentId] = parent.copy(isLeaf = isLeaf, children = parent.children.filter { it !in removed })
  }

  /**
   * childIndices runs parallel to children, so the i-th child is paired with the i-th index.
   */
  private fun childInfos(e: TreeModelEvent): List<ChildInfo> = e.children.orEmpty().mapIndexed { i, child -> ChildInfo(child, e.childIndices[i]) }

  private fun putSubtree(node: Any): Long {
    // A node seen before keeps its id, so re-inserting an object reuses it.
    val id = ids.getOrPut(node) { nextId++ }
    nodes[id] = node
    // Children are stored before their parent, so every child id already exists in the model when
    // the parent's entry lists it.
    val children = (0 until treeModel.getChildCount(node)).map { putSubtree(treeModel.getChild(node, it)) }
    model.nodes[id] = RdProjectViewNode(node.toString(), treeModel.isLeaf(node), children)
    return id
  }

  private fun removeSubtree(id: Long) {
    // Removes both directions of the id mapping, then recurses over the children recorded in the
    // frontend's node.
    nodes.remove(id)?.let { ids.remove(it) }
    model.nodes.remove(id)?.children?.forEach(::removeSubtree)
  }

  companion object {
    private val LOG = logger<BackendProjectViewPaneBinding>()
    internal val KEY = Key.create<BackendProjectViewPaneBinding>("BackendProjectViewPaneBinding")

    fun getInstance(session: ClientProjectSession): BackendProjectViewPaneBinding? = session.getUserData(KEY)
  }
}

/** Binds the host's project view of each remote project session to the frontend's tree of that project. */
internal class BackendProjectViewSessionListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    val model = session.appSession.protocol.projectViewTreeModels.projects.getOrPut(session.project.rdProjectId) { ProjectViewTreeModel() }
    val binding = BackendProjectViewPaneBinding(lifetime, ProjectView.getInstance(session.project).treeModel, model)
    session.putUserData(BackendProjectViewPaneBinding.KEY, binding)
  }
}
