/*
 * Checks that BackendProjectViewPaneBinding mirrors the host's project-view Swing tree into the
 * client's projectViewTreeModels entry for the project. Tests edit the tree through the tree
 * model's insert, remove and change notifications. frontend then waits for the binding to be ready
 * and renders the client's copy as text such as "demo[src[A.kt], test]". Each test opens its own
 * project and connects a client on a lifetime that is ended after the test.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.projectViewTreeModels
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connectClient
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import javax.swing.tree.DefaultMutableTreeNode as Node
import javax.swing.tree.TreePath

class BackendProjectViewPaneBindingTest {
  private val lifetime = LifetimeDefinition()
  /**
   * nanoTime keeps each test instance's project name distinct.
   */
  private val project = ProjectManager.openProject("view-${System.nanoTime()}", "/view")
  private val tree = ProjectView.getInstance(project).treeModel
  /**
   * The root's user object is set so that the root renders as "demo".
   */
  private val root = (tree.root as Node).apply { userObject = "demo" }

  /** The client's tree of the project, once the host's project-view changes so far have reached it. */
  private fun frontend(client: RemoteAppSessionImpl): String {
    // Waits until the host's changes have reached the client before the client's nodes are read.
    runBlocking { BackendProjectViewPaneBinding.getInstance(client.projectSessions.first { it.project == project })!!.waitForModelReady() }
    val model = client.protocol.projectViewTreeModels.projects.getValue(project.rdProjectId)
    // A leaf shows only its text; any other node shows its text followed by its children in list
    // form. For example, "src" with child A.kt renders as "src[A.kt]".
    fun show(id: Long): String = model.nodes.getValue(id).run { if (isLeaf) text else text + children.map(::show) }
    return show(model.root.value!!)
  }

  @AfterEach
  fun end() = lifetime.terminate()

  @Test
  fun `a client's tree follows the host's project view, renames included`() {
    val src = Node("src").apply { add(Node("A.kt")) }
    listOf(src, Node("test")).forEach(root::add)
    val client = connectClient(lifetime, "viewer").second
    assertEquals("demo[src[A.kt], test]", frontend(client))
    val b = Node("B.kt")
    tree.insertNodeInto(b, src, 1)
    assertEquals("demo[src[A.kt, B.kt], test]", frontend(client))
    // valueForPathChanged renames B.kt to C.kt through the model, which notifies listeners.
    tree.valueForPathChanged(TreePath(b.path), "C.kt")
    root.userObject = "shop"
    // Setting a user object directly sends nothing; nodeChanged is needed for the new root text to
    // reach the client.
    tree.nodeChanged(root)
    assertEquals("shop[src[A.kt, C.kt], test]", frontend(client))
    tree.removeNodeFromParent(src)
    assertEquals("shop[test]", frontend(client))
    // Only root and test remain in the client's node map, so the removed subtree's nodes were
    // dropped.
    assertEquals(2, client.protocol.projectViewTreeModels.projects.getValue(project.rdProjectId).nodes.size)
    root.add(Node("docs"))
    // docs is added without a notification, so nodeStructureChanged on the root is what brings it
    // to the client.
    tree.nodeStructureChanged(root)
    assertEquals("shop[test, docs]", frontend(client))
  }

  @Test
  fun `inserts at both ends, removes the last child, a leaf becomes a folder`() {
    val a = Node("a")
    listOf(a, Node("b")).forEach(root::add)
    val client = connectClient(lifetime, "viewer").second
    assertEquals("demo[a, b]", frontend(client))
    tree.insertNodeInto(Node("first"), root, 0)
    // Inserting at childCount appends the node after the last child.
    tree.insertNodeInto(Node("last"), root, root.childCount)
    assertEquals("demo[first, a, b, last]", frontend(client))
    val x = Node("x")
    tree.insertNodeInto(x, a, 0)
    // Giving leaf a a child makes it render as a folder.
    assertEquals("demo[first, a[x], b, last]", frontend(client))
    tree.removeNodeFromParent(x)
    assertEquals("demo[first, a, b, last]", frontend(client))
  }
}
