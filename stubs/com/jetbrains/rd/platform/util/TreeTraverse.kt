// Stand-in for the split-mode platform's tree traversal helpers.
package com.jetbrains.rd.platform.util

import javax.swing.JComponent

object TreeTraverse {
  /** The node, its parent, its parent's parent, and so on. */
  fun <T> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node) { parent(it) }

  /** The root's descendants, depth first, each before its own children. */
  fun descendantsDfs(root: JComponent, children: (JComponent) -> Sequence<JComponent>): Sequence<JComponent> = sequence {
    for (child in children(root)) {
      yield(child)
      yieldAll(descendantsDfs(child, children))
    }
  }
}
