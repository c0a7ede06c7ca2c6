// Stand-in for the host platform's showing container: per project, the components shown off-screen for a remote client.
package com.intellij.ide.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class ShowingContainer {
  val components: MutableList<JComponent> = CopyOnWriteArrayList()

  fun add(component: JComponent) {
    components.add(component)
  }

  fun remove(component: JComponent) {
    components.remove(component)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project?): ShowingContainer? = project?.service<ShowingContainer>()
  }
}
