/*
 * Checks that the selected editor's file structure is sent to the frontend's per-project structure
 * map. Fake editors build their structure views from trees of El nodes. The first test drives
 * selection through FileEditorManager while BindWithModelTask runs in the client's coroutine
 * scope; the second calls StructureRefreshTask directly. Each structure view records its editor's
 * name in disposed when it is disposed, and the client lifetime is terminated after each test.
 */
package com.jetbrains.rdserver

import com.intellij.ide.structureView.*
import com.intellij.openapi.fileEditor.*
import com.intellij.psi.util.PsiModificationTracker
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.reactive.AddRemove
import kotlinx.coroutines.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import java.io.*
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class BackendFileStructureHostTest {
  private val client = ClientFixture()
  /**
   * The model last sent for this client's project, or null if nothing has been sent for it.
   */
  private val sent get() = client.app.protocol.fileStructureModel.structures[client.project.rdProjectId]
  /**
   * The model a test expects when there is no structure to show.
   */
  private val empty = RdStructureModel(null, listOf())

  private class El(override val presentableText: String, vararg kids: El) : StructureViewTreeElement {
    override val children = arrayOf<StructureViewTreeElement>(*kids)
  }

  private val disposed = ArrayList<String>()

  /**
   * root is a lambda, so every call rebuilds the tree. This lets a test change the members between
   * refreshes or make building throw.
   */
  private fun editor(name: String, root: () -> El) = object : FileEditor {
    override val name = name
    override val file = null
    override val structureViewBuilder: StructureViewBuilder? = StructureViewBuilder { _, _ ->
      object : StructureView {
        override val treeModel = object : StructureViewModel { override val root get() = root() }
        override fun dispose() { disposed += name }
      }
    }
  }

  @AfterEach
  fun end() = client.lifetime.terminate()

  @Test
  fun `the selected editor's structure reaches the frontend, follows a change made as it arrives, and no structure view empties it`() {
    var members = arrayOf(El("a"))
    val first = CompletableFuture<RdStructureModel>()
    // When the first model for A.kt arrives, the handler gives class A a second member and
    // publishes a PSI modification. This triggers a refresh while the first result is still being
    // delivered, and the await below then expects class A to have two children.
    client.app.protocol.fileStructureModel.structures.adviseAddRemove(client.lifetime) { kind, _, model ->
      if (kind == AddRemove.Add && model.fileName == "A.kt" && first.complete(model)) {
        members = arrayOf(El("a"), El("b"))
        client.project.messageBus.syncPublisher(PsiModificationTracker.TOPIC).modificationCountChanged()
      }
    }
    client.lifetime.coroutineScope.launch { BindWithModelTask(BackendFileStructureHost.getInstance(client.session)).run() }
    val editors = FileEditorManager.getInstance(client.session)
    editors.setSelectedEditor(editor("A.kt") { El("", El("class A", *members), El("class B")) })
    assertEquals(listOf("class A" to listOf("a"), "class B" to listOf()),
                 first.get(5, TimeUnit.SECONDS).nodes.map { it.text to it.children.map { c -> c.text } })
    awaitTrue { sent!!.nodes[0].children.size == 2 }
    editors.setSelectedEditor(editor("C.kt") { El("", El("class C")) })
    awaitTrue { sent?.fileName == "C.kt" }
    // An editor with no structure view builder must replace the previous structure with the empty
    // model. By then the A.kt and C.kt structure views must both have been disposed, in the order
    // they were selected.
    editors.setSelectedEditor(object : FileEditor {
      override val name = "logo.png"
      override val file = null
      override val structureViewBuilder = null
    })
    awaitTrue { sent == empty }
    assertEquals(listOf("A.kt", "C.kt"), disposed)
  }

  @Test
  fun `no editor sends an empty model, a failure is logged, cancellation is rethrown`() = runBlocking {
    val task = StructureRefreshTask(BackendFileStructureHost.getInstance(client.session))
    // With no selected editor, an empty model is sent.
    task.run(null)
    assertEquals(empty, sent)
    val err = System.err
    // Captures stderr to see the error logged when an editor's root builder throws. A
    // CancellationException thrown the same way must instead propagate out of run.
    val log = ByteArrayOutputStream().also { System.setErr(PrintStream(it, true)) }
    task.run(SelectedEditor(editor("Broken.kt") { throw IllegalArgumentException("no PSI") }))
    System.setErr(err)
    assertTrue(log.toString().contains("ERROR") && log.toString().contains("no PSI"))
    assertThrows<CancellationException> { runBlocking { task.run(SelectedEditor(editor("Gone.kt") { throw CancellationException() })) } }
    Unit
  }
}
