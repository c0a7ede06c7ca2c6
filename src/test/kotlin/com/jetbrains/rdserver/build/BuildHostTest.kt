/*
 * Checks that build events published to a project's BuildViewManager arrive as BuildEventModel
 * entries on the frontend build model for that same project. One remote app session is bound to
 * two projects, and each project's event stream is collected into its own list. This means an
 * event leaking from one project to the other shows up as an extra entry.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.*
import com.intellij.build.events.*
import com.intellij.build.events.impl.*
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.*
import java.io.File
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class BuildHostTest {
  private val lifetime = LifetimeDefinition()
  private val project = ProjectManager.openProject("build", "/src")
  private val blog = ProjectManager.openProject("blog", "/blog")
  private val got = ArrayList<BuildEventModel>()
  private val blogGot = ArrayList<BuildEventModel>()

  init {
    val session = RemoteAppSessionImpl(ClientId("b"), "b", Protocol("b", lifetime), lifetime)
    RemoteProjectSessionImpl(session, project, lifetime)
    RemoteProjectSessionImpl(session, blog, lifetime)
    val models = session.protocol.buildModels.projects
    // getOrPut makes the advice work whether or not a model already exists under that project id.
    models.getOrPut(project.rdProjectId) { BuildModel() }.events.advise(lifetime) { got += it }
    models.getOrPut(blog.rdProjectId) { BuildModel() }.events.advise(lifetime) { blogGot += it }
  }

  @AfterEach
  fun tearDown() = lifetime.terminate()

  // Every event goes to the build project's manager under the build id "build".
  private fun send(vararg events: BuildEvent) = events.forEach { project.service<BuildViewManager>().onEvent("build", it) }

  @Test
  fun `each project's build events reach that project's model in order`() {
    val file = FileNavigatable(project, OpenFileDescriptor(project, VirtualFile(File("/src/A.kt")), 2, 5))
    // The blog project's build is sent first, so any leak into the build project would appear in
    // got.
    blog.service<BuildViewManager>().onEvent("post", StartBuildEventImpl(DefaultBuildDescriptor("post", "Post", "/blog", 9), ""))
    send(StartBuildEventImpl(DefaultBuildDescriptor("build", "Build", "/src", 10), ""),
      MessageEventImpl("build", MessageEvent.Kind.ERROR, "kotlin", "x", "details", file),
      ProgressBuildEventImpl("progress", "build", 11, "", 10, 4, "files"),
      FinishBuildEventImpl("build", null, 12, "", SuccessResultImpl()))
    assertEquals(listOf("Post"), blogGot.map { (it as StartBuildEventModel).buildDescriptor.title })
    // Takes the first four events, in the order they were sent.
    val (start, error, progress, finish) = got
    val buildId = (start as StartBuildEventModel).buildDescriptor.id
    // Every event, the start included, carries the start descriptor's build id, and the message
    // event's parent id is that same id.
    assertTrue(got.all { it.buildId == buildId } && progress is ProgressBuildEventModel)
    error as MessageEventModel
    assertEquals(listOf(MessageEventKind.Error, FilePositionModel("/src/A.kt", 2, 5), "details", buildId, BuildResultKindModel.Success),
      listOf(error.kind, error.filePosition, error.details, error.parentId, (finish as FinishBuildEventModel).result))
  }

  @Test
  fun `kinds, results and ids`() {
    // One message event is sent per MessageEvent.Kind in enum order. Each must map to the
    // MessageEventKind at the same position and get its own id, five distinct ids in all.
    send(*MessageEvent.Kind.values().map { MessageEventImpl("build", it, "", "", null) }.toTypedArray())
    assertEquals(MessageEventKind.values().toList(), got.map { (it as MessageEventModel).kind })
    assertEquals(5, got.map { it.id }.distinct().size)
    got.clear()
    // Success, failure, skipped and an anonymous result map, in declaration order, to the four
    // BuildResultKindModel values, so an unrecognised EventResult gets the fourth. All these
    // finish events share the event id "task", so only one distinct id appears.
    send(*listOf(SuccessResultImpl(), FailureResultImpl(), SkippedResultImpl(), object : EventResult {}).map { FinishEventImpl("task", "build", 0, "", it) }.toTypedArray())
    assertEquals(BuildResultKindModel.values().toList(), got.map { (it as FinishEventModel).result })
    assertEquals(1, got.map { it.id }.distinct().size)
  }
}
