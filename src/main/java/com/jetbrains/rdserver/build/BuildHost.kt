package com.jetbrains.rdserver.build

import com.intellij.build.BuildProgressListener
import com.intellij.build.events.BuildEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.buildModel
import com.jetbrains.rdserver.core.protocol

/** The project's build listener: hands each build event to the build model of every remote client in the project. */
class BuildHost(private val project: Project) : BuildProgressListener {
  override fun onEvent(buildId: Any, event: BuildEvent) {
    val model = event.toProtocolModel(project, buildId)
    for (session in ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE)) {
      session.appSession.protocol.buildModel.events.fire(model)
    }
  }
}
