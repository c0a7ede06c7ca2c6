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
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.*
import java.io.File
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class BuildHostTest {
  private val lifetime = LifetimeDefinition()
  private val project = ProjectManager.openProject("build", "/src")
  private val got = ArrayList<BuildEventModel>()

  init {
    val session = RemoteAppSessionImpl(ClientId("b"), "b", Protocol("b", lifetime), lifetime)
    RemoteProjectSessionImpl(session, project, lifetime)
    session.protocol.buildModel.events.advise(lifetime) { got += it }
  }

  @AfterEach
  fun tearDown() = lifetime.terminate()

  private fun send(vararg events: BuildEvent) = events.forEach { project.service<BuildHost>().onEvent("build", it) }

  @Test
  fun `a build's events reach the frontend in order`() {
    val file = FileNavigatable(project, OpenFileDescriptor(project, VirtualFile(File("/src/A.kt")), 2, 5))
    send(StartBuildEventImpl(DefaultBuildDescriptor("build", "Build", "/src", 10), ""),
      MessageEventImpl("build", MessageEvent.Kind.ERROR, "kotlin", "x", "details", file),
      ProgressBuildEventImpl("progress", "build", 11, "", 10, 4, "files"),
      FinishBuildEventImpl("build", null, 12, "", SuccessResultImpl()))
    val (start, error, progress, finish) = got
    val buildId = (start as StartBuildEventModel).buildDescriptor.id
    assertTrue(got.all { it.buildId == buildId } && progress is ProgressBuildEventModel)
    error as MessageEventModel
    assertEquals(listOf(MessageEventKind.Error, FilePositionModel("/src/A.kt", 2, 5), "details", buildId, BuildResultKindModel.Success),
      listOf(error.kind, error.filePosition, error.details, error.parentId, (finish as FinishBuildEventModel).result))
  }

  @Test
  fun `kinds, results and ids`() {
    send(*MessageEvent.Kind.values().map { MessageEventImpl("build", it, "", "", null) }.toTypedArray())
    assertEquals(MessageEventKind.values().toList(), got.map { (it as MessageEventModel).kind })
    assertEquals(5, got.map { it.id }.distinct().size)
    got.clear()
    send(*listOf(SuccessResultImpl(), FailureResultImpl(), SkippedResultImpl(), object : EventResult {}).map { FinishEventImpl("task", "build", 0, "", it) }.toTypedArray())
    assertEquals(BuildResultKindModel.values().toList(), got.map { (it as FinishEventModel).result })
    assertEquals(1, got.map { it.id }.distinct().size)
  }
}
