// Stand-in for the host platform's settings tree: the project a settings page belongs to, from its tree node.
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object SettingsTreeView {
  class Node(val project: Project?, val parent: Node?)

  @JvmStatic
  fun prepareProject(parent: Node?, configurable: Configurable): Project? =
    generateSequence(parent) { it.parent }.firstNotNullOfOrNull { it.project }
}
