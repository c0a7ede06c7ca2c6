// Stand-in for the host's open projects.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManagerImpl
import java.util.concurrent.CopyOnWriteArrayList

object ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  @JvmStatic
  val openProjects: List<Project> get() = projects

  /**
   * Nothing is read from basePath, unlike the platform, which loads the project found there.
   */
  @JvmStatic
  fun openProject(name: String, basePath: String): Project = ProjectImpl(name, basePath).also { projects.add(it) }
}

class ProjectImpl(private val name: String, private val basePath: String) : ComponentManagerImpl(), Project {
  override fun getName() = name

  override fun getBasePath() = basePath

  override fun toString() = "Project '$name'"
}
