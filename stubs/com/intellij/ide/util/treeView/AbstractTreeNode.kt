// Stand-in for the host platform's tree node: a value of a project.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class AbstractTreeNode<T>(val project: Project?, val value: T) {
  override fun toString() = "$value"
}
