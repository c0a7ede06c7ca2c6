package com.jetbrains.rdserver.projectView.providers

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class BackendProjectViewDataProviderTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() = lifetime.terminate()

  private fun guest(project: Project, name: String) =
    RemoteProjectSessionImpl(RemoteAppSessionImpl(ClientId(name), name, Protocol(name, lifetime), lifetime), project, lifetime)

  private fun node(project: Project, value: Any) = object : ProjectViewNode<Any>(project, value) {}

  private fun dataFor(session: RemoteProjectSessionImpl, vararg nodes: ProjectViewNode<*>) = DataMap().apply {
    BackendProjectViewDataProvider().dataSnapshot(this, DataMap().also {
      it[BackendDataKeys.PROJECT_SESSION] = session
      it[BackendDataKeys.PROJECT_VIEW_SELECTION] = BackendProjectViewSelection(nodes.toList())
    })
  }

  @Test
  fun `a file and its folder selected give their files, the folder as paste target and the module`(@TempDir root: File) {
    val project = ProjectManager.openProject("p", root.path)
    val module = ModuleManager.getInstance(project).newModule("app", root)
    val src = File(root, "src").apply { mkdirs() }
    val file = File(src, "A.kt").apply { writeText("class A") }
    val psiDir = PsiUtilCore.findFileSystemItem(project, VirtualFile(src))!!
    val session = guest(project, "writer")
    ClientPermissionManager.getInstance(session).fileWriteAccessGranted = true

    val data = dataFor(session, node(project, PsiUtilCore.findFileSystemItem(project, VirtualFile(file))!!), node(project, psiDir))

    assertEquals(listOf(VirtualFile(file), VirtualFile(src)), data[PlatformDataKeys.VIRTUAL_FILE_ARRAY]!!.toList())
    assertEquals(VirtualFile(file), data[CommonDataKeys.VIRTUAL_FILE])
    assertEquals(psiDir, data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])
    assertEquals(psiDir, data[LangDataKeys.IDE_VIEW]!!.getOrChooseDirectory())
    assertEquals(module, data[PlatformCoreDataKeys.MODULE])
    assertEquals(listOf(module.moduleFilePath), data[ModuleGroup.ARRAY_DATA_KEY]!!.single().groupPath)
    assertNotNull(data[PlatformDataKeys.COPY_PROVIDER])
    data[PlatformDataKeys.DELETE_ELEMENT_PROVIDER]!!.deleteElement(data)
    assertFalse(src.exists())
  }

  @Test
  fun `no write access, elements without a file and an empty selection give only what they can`(@TempDir root: File) {
    val project = ProjectManager.openProject("p", root.path)
    val file = File(root, "B.kt").apply { writeText("class B") }
    val reader = guest(project, "reader")
    val readOnly = dataFor(reader, node(project, PsiUtilCore.findFileSystemItem(project, VirtualFile(file))!!))
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER,
           PlatformDataKeys.DELETE_ELEMENT_PROVIDER).forEach { assertNull(readOnly[it], it.name) }

    val element = object : PsiElement {
      override val project = project
      override val containingFile: PsiFile? = null
    }
    val noFile = dataFor(reader, node(project, element))
    assertSame(element, noFile[LangDataKeys.PSI_ELEMENT])
    assertNull(noFile[PlatformDataKeys.VIRTUAL_FILE_ARRAY])
    assertNull(noFile[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])

    val empty = dataFor(reader)
    assertNull(empty[CommonDataKeys.NAVIGATABLE_ARRAY])
    assertNull(empty[LangDataKeys.PSI_ELEMENT_ARRAY])
    assertEquals(0, empty[LangDataKeys.IDE_VIEW]!!.getDirectories().size)
    assertEquals(0, empty[LangDataKeys.MODULE_CONTEXT_ARRAY]!!.size)
  }
}
