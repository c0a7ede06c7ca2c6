package com.jetbrains.rdserver.projectView

import com.jetbrains.rd.ide.model.ProjectViewTreeModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import javax.swing.tree.DefaultMutableTreeNode as Node
import javax.swing.tree.DefaultTreeModel

class BackendProjectViewPaneBindingTest {
  private val lifetime = LifetimeDefinition()
  private val root = Node("demo")
  private val tree = DefaultTreeModel(root)
  private val model = ProjectViewTreeModel()

  private fun frontend(binding: BackendProjectViewPaneBinding): String {
    runBlocking { binding.waitForModelReady() }
    fun show(id: Long): String = model.nodes.getValue(id).run { if (isLeaf) text else text + children.map(::show) }
    return show(model.root.value!!)
  }

  @AfterEach
  fun end() = lifetime.terminate()

  @Test
  fun `the frontend's tree follows the Swing tree`() {
    val src = Node("src").apply { add(Node("A.kt")) }
    listOf(src, Node("test")).forEach(root::add)
    val binding = BackendProjectViewPaneBinding(lifetime, tree, model)
    assertEquals("demo[src[A.kt], test]", frontend(binding))
    tree.insertNodeInto(Node("B.kt"), src, 1)
    assertEquals("demo[src[A.kt, B.kt], test]", frontend(binding))
    tree.removeNodeFromParent(src)
    assertEquals("demo[test]", frontend(binding))
    assertEquals(2, model.nodes.size)
    root.add(Node("docs"))
    tree.nodeStructureChanged(root)
    assertEquals("demo[test, docs]", frontend(binding))
  }

  @Test
  fun `inserts at both ends, removes the last child, a leaf becomes a folder`() {
    val a = Node("a")
    listOf(a, Node("b")).forEach(root::add)
    val binding = BackendProjectViewPaneBinding(lifetime, tree, model)
    assertEquals("demo[a, b]", frontend(binding))
    tree.insertNodeInto(Node("first"), root, 0)
    tree.insertNodeInto(Node("last"), root, root.childCount)
    assertEquals("demo[first, a, b, last]", frontend(binding))
    val x = Node("x")
    tree.insertNodeInto(x, a, 0)
    assertEquals("demo[first, a[x], b, last]", frontend(binding))
    tree.removeNodeFromParent(x)
    assertEquals("demo[first, a, b, last]", frontend(binding))
  }
}
