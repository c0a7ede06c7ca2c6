package com.jetbrains.rdserver

import com.intellij.ide.structureView.*
import com.intellij.openapi.fileEditor.*
import com.intellij.psi.util.PsiModificationTracker
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.rdProjectId
import kotlinx.coroutines.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import java.io.*

class BackendFileStructureHostTest {
  private val client = ClientFixture()
  private val sent get() = client.app.protocol.fileStructureModel.structures[client.project.rdProjectId]
  private val empty = RdStructureModel(null, listOf())

  private class El(override val presentableText: String, vararg kids: El) : StructureViewTreeElement {
    override val children = arrayOf<StructureViewTreeElement>(*kids)
  }

  private fun editor(name: String, root: () -> El) = object : FileEditor {
    override val name = name
    override val file = null
    override val structureViewBuilder = StructureViewBuilder { _, _ ->
      object : StructureView { override val treeModel = object : StructureViewModel { override val root get() = root() } }
    }
  }

  @AfterEach
  fun end() = client.lifetime.terminate()

  @Test
  fun `the selected editor's structure reaches the frontend and follows edits`() {
    var members = arrayOf(El("a"))
    client.lifetime.coroutineScope.launch { BindWithModelTask(BackendFileStructureHost.getInstance(client.session)).run() }
    val editors = FileEditorManager.getInstance(client.session)
    editors.setSelectedEditor(editor("A.kt") { El("", El("class A", *members), El("class B")) })
    awaitTrue { sent?.fileName == "A.kt" }
    assertEquals(listOf("class A" to listOf("a"), "class B" to listOf()), sent!!.nodes.map { it.text to it.children.map { c -> c.text } })
    members = arrayOf(El("a"), El("b"))
    awaitTrue {
      client.project.messageBus.syncPublisher(PsiModificationTracker.TOPIC).modificationCountChanged()
      sent!!.nodes[0].children.size == 2
    }
    editors.setSelectedEditor(editor("C.kt") { El("", El("class C")) })
    awaitTrue { sent?.fileName == "C.kt" }
    editors.setSelectedEditor(null)
    awaitTrue { sent == empty }
  }

  @Test
  fun `no editor sends an empty model, a failure is logged, cancellation is rethrown`() = runBlocking {
    val task = StructureRefreshTask(BackendFileStructureHost.getInstance(client.session))
    task.run(null)
    assertEquals(empty, sent)
    val err = System.err
    val log = ByteArrayOutputStream().also { System.setErr(PrintStream(it, true)) }
    task.run(SelectedEditor(editor("Broken.kt") { throw IllegalArgumentException("no PSI") }))
    System.setErr(err)
    assertTrue(log.toString().contains("ERROR") && log.toString().contains("no PSI"))
    assertThrows<CancellationException> { runBlocking { task.run(SelectedEditor(editor("Gone.kt") { throw CancellationException() })) } }
    Unit
  }
}
