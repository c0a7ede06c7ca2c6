package com.jetbrains.rdserver.build

import com.intellij.build.BuildProgressListener
import com.intellij.build.events.BuildEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.BuildModel
import com.jetbrains.rd.ide.model.buildModels
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdserver.core.protocol

/** The project's build listener: hands each build event to the project's build model of every remote client in the project. */
class BuildHost(private val project: Project) : BuildProgressListener {
  override fun onEvent(buildId: Any, event: BuildEvent) {
    val model = event.toProtocolModel(project, buildId)
    for (session in ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE)) {
      session.appSession.protocol.buildModels.projects.getOrPut(project.rdProjectId) { BuildModel() }.events.fire(model)
    }
  }
}
