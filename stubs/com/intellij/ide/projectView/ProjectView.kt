// Stand-in for the host's project view, a plain stand-in: the Swing tree model of a project's view, which the host fills.
package com.intellij.ide.projectView

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class ProjectView(project: Project) {
  val treeModel = DefaultTreeModel(DefaultMutableTreeNode(project.name))

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectView = project.service<ProjectView>()
  }
}
