// Stand-in for the split-mode platform's project ids: a project is known to the frontend by its name.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.RdProjectId

val Project.rdProjectId: RdProjectId get() = RdProjectId(name)

fun RdProjectId.toProject(): Project? = ProjectManager.openProjects.firstOrNull { it.rdProjectId == this }
