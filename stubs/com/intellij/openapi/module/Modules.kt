// Stand-in for the host platform's modules: a project's modules, each over a content root, and their lookups.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface Module {
  val name: String
  val moduleFilePath: String
  val contentRoot: File
}

class ModuleManager(@Suppress("unused") private val project: Project) {
  val modules = CopyOnWriteArrayList<Module>()

  fun newModule(name: String, contentRoot: File): Module = object : Module {
    override val name = name
    override val moduleFilePath = File(contentRoot, "$name.iml").path
    override val contentRoot = contentRoot
    override fun toString() = "Module '$name'"
  }.also { modules.add(it) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service()
  }
}

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    // Picks the module whose single content root is the longest prefix of the file's path, unlike
    // the platform, which asks the project's file index.
    val file = ((element as? PsiFileSystemItem) ?: element.containingFile)?.virtualFile?.toFile()?.absoluteFile ?: return null
    return ModuleManager.getInstance(element.project).modules
      .filter { file.startsWith(it.contentRoot.absoluteFile) }
      .maxByOrNull { it.contentRoot.absolutePath.length }
  }
}
