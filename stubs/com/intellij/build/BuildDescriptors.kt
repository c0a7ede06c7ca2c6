// Stand-in for the host platform's build view: a build's descriptor, a file position to navigate to, the listener of build events,
// and the project's build view that hands each event to the project's build listeners (plugin.xml's `<projectListeners>`).
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.util.messages.Topic

interface BuildDescriptor {
  val id: Any
  val title: String
  val workingDir: String
  val startTime: Long
}

class DefaultBuildDescriptor(
  override val id: Any, override val title: String, override val workingDir: String, override val startTime: Long
) : BuildDescriptor {
  var isActivateToolWindowWhenAdded = false
  var isActivateToolWindowWhenFailed = true
  var isAutoFocusContent = false
}

class FileNavigatable(val project: Project, val fileDescriptor: OpenFileDescriptor?) : Navigatable {
  override fun navigate(requestFocus: Boolean) {}
}

interface BuildProgressListener {
  fun onEvent(buildId: Any, event: BuildEvent)

  companion object {
    @JvmField
    val TOPIC: Topic<BuildProgressListener> = Topic("build events", BuildProgressListener::class.java)
  }
}

class BuildViewManager(private val project: Project) : BuildProgressListener {
  override fun onEvent(buildId: Any, event: BuildEvent) = project.messageBus.syncPublisher(BuildProgressListener.TOPIC).onEvent(buildId, event)
}
