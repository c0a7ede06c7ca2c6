/*
 * Tests the data context the backend builds from a client's selection in the project view. A test
 * action "t.Selected" is registered per test instance; its update stores the DataContext in seen
 * and sets its text to the names of the selected virtual files. select sets the client's selection
 * by node text, then asks the async action model to update that action for the project, so the
 * returned text and seen both come from that single update. node wraps any value in an anonymous
 * ProjectViewNode, so the tree can hold directories, files, module groups or plain PSI elements,
 * and show attaches such nodes under the pane's root.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.asyncActionModel
import com.jetbrains.rd.ide.model.projectViewTreeModels
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connectClient
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendProjectViewPaneBinding
import com.jetbrains.rdserver.startApplication
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.tree.DefaultMutableTreeNode as Node

class BackendProjectViewDataProviderTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Each update overwrites this value, so tests copy it into a local right after select, before
   * the next select replaces it.
   */
  private var seen = DataContext.EMPTY_CONTEXT

  init {
    // The application has to be running before ActionManager can register the action.
    startApplication()
    ActionManager.getInstance().registerAction("t.Selected", object : AnAction() {
      override fun update(e: AnActionEvent) {
        seen = e.dataContext
        // The text is null when the context has no virtual files; this is why select returns null
        // for a selection without a file.
        e.presentation.text = PlatformDataKeys.VIRTUAL_FILE_ARRAY.getData(e.dataContext)?.joinToString { it.name }
      }

      override fun actionPerformed(e: AnActionEvent) {}
    })
  }

  @AfterEach
  fun tearDown() = lifetime.terminate()

  /**
   * Lets the tests read a data key as data[key].
   */
  private operator fun <T> DataContext.get(key: DataKey<T>): T? = getData(key)

  /**
   * The anonymous ProjectViewNode carries the given value, and the node's children are added
   * beneath it.
   */
  private fun node(project: Project, value: Any?, vararg children: Node) = Node(object : ProjectViewNode<Any?>(project, value) {}).apply { children.forEach(::add) }

  private fun show(project: Project, vararg nodes: Node) = nodes.forEach((ProjectView.getInstance(project).treeModel.root as Node)::add)

  private fun RemoteAppSessionImpl.sessionIn(project: Project) = projectSessions.first { it.project == project }

  /** The client selects the nodes named [names] in its project view; the text of an action's update is the selected files' names. */
  private fun select(project: Project, client: RemoteAppSessionImpl, vararg names: String): String? = runBlocking {
    BackendProjectViewPaneBinding.getInstance(client.sessionIn(project))!!.waitForModelReady()
    val model = client.protocol.projectViewTreeModels.projects.getValue(project.rdProjectId)
    // A node matches when the part of its text after the first ':' equals the name; a text without
    // ':' is compared whole. first throws when nothing matches, and passing no names gives an
    // empty selection.
    model.selection.set(names.map { name -> model.nodes.entries.first { it.value.text.substringAfter(':') == name }.key })
    val request = AsyncActionUpdateRequest("t.Selected", "data", System.nanoTime(), projectId = project.rdProjectId)
    // The update result is expected to be non-null; its text is the one set by the action's
    // update.
    client.protocol.asyncActionModel.updateAction.startSuspending(request)!!.text
  }

  @Test
  fun `a file and its folder selected give their files, the folder as paste target and the module`(@TempDir root: File) {
    val project = ProjectManager.openProject("data-${System.nanoTime()}", root.path)
    val module = ModuleManager.getInstance(project).newModule("app", root)
    val src = File(root, "src").apply { mkdirs() }
    val file = File(src, "A.kt").apply { writeText("class A") }
    val psiDir = PsiUtilCore.findFileSystemItem(project, VirtualFile(src))!!
    val group = ModuleGroup(listOf("libs"))
    // The tree holds the src directory with A.kt beneath it, plus a module group "libs".
    show(project, node(project, psiDir, node(project, PsiUtilCore.findFileSystemItem(project, VirtualFile(file)))), node(project, group))
    val client = connectClient(lifetime, "writer").second
    // Grants write access; without it, the second test shows the copy, cut, paste and delete
    // providers are null.
    ClientPermissionManager.getInstance(client.sessionIn(project)).fileWriteAccessGranted = true

    // Names come back in selection order: the file first, then the folder.
    assertEquals("A.kt, src", select(project, client, "A.kt", "src"))
    val data = seen
    assertEquals(listOf(VirtualFile(file), VirtualFile(src)), data[PlatformDataKeys.VIRTUAL_FILE_ARRAY]!!.toList())
    // VIRTUAL_FILE is the first file of the selection.
    assertEquals(VirtualFile(file), data[CommonDataKeys.VIRTUAL_FILE])
    // The paste target is the selected folder, not the file.
    assertEquals(psiDir, data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])
    assertEquals(psiDir, data[LangDataKeys.IDE_VIEW]!!.getOrChooseDirectory())
    assertEquals(module, data[PlatformCoreDataKeys.MODULE])
    // With no module group selected, the array is empty rather than null.
    assertEquals(0, data[ModuleGroup.ARRAY_DATA_KEY]!!.size)
    assertNotNull(data[PlatformDataKeys.COPY_PROVIDER])
    // The delete provider removes the selection, so src and the file inside it are gone from disk.
    data[PlatformDataKeys.DELETE_ELEMENT_PROVIDER]!!.deleteElement(data)
    assertFalse(src.exists())
    select(project, client, "libs")
    // Selecting the group node puts that group into ModuleGroup.ARRAY_DATA_KEY.
    assertEquals(listOf(group), seen[ModuleGroup.ARRAY_DATA_KEY]!!.toList())
  }

  @Test
  fun `no write access, elements without a file and an empty selection give only what they can`(@TempDir root: File) {
    val project = ProjectManager.openProject("data-${System.nanoTime()}", root.path)
    val file = File(root, "B.kt").apply { writeText("class B") }
    // A PSI element that has no containing file.
    val element = object : PsiElement {
      override val project = project
      override val containingFile: PsiFile? = null
      override fun toString() = "element"
    }
    show(project, node(project, PsiUtilCore.findFileSystemItem(project, VirtualFile(file))), node(project, element))
    // This client is never granted write access.
    val reader = connectClient(lifetime, "reader").second
    select(project, reader, "B.kt")
    val readOnly = seen
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER,
           PlatformDataKeys.DELETE_ELEMENT_PROVIDER).forEach { assertNull(readOnly[it], it.name) }

    // A selection holding only a fileless element yields no file names, so the text is null.
    assertNull(select(project, reader, "element"))
    val noFile = seen
    assertSame(element, noFile[LangDataKeys.PSI_ELEMENT])
    assertNull(noFile[PlatformDataKeys.VIRTUAL_FILE_ARRAY])
    assertNull(noFile[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])

    // No names means an empty selection: IDE_VIEW and MODULE_CONTEXT_ARRAY are still present but
    // empty, while the navigatable and PSI element arrays are null.
    select(project, reader)
    val empty = seen
    assertNull(empty[CommonDataKeys.NAVIGATABLE_ARRAY])
    assertNull(empty[LangDataKeys.PSI_ELEMENT_ARRAY])
    assertEquals(0, empty[LangDataKeys.IDE_VIEW]!!.getDirectories().size)
    assertEquals(0, empty[LangDataKeys.MODULE_CONTEXT_ARRAY]!!.size)
  }
}
