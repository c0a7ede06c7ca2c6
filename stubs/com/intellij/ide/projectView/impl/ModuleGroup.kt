// Stand-in for the host platform's module groups and a view element's module context.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class ModuleGroup(val groupPath: List<String>) {
  override fun toString() = groupPath.joinToString("/")

  companion object {
    @JvmField
    val ARRAY_DATA_KEY: DataKey<Array<ModuleGroup>> = DataKey.create("moduleGroup.array.key")
  }
}

/** The module that a view element stands for, if it stands for one. */
fun moduleContext(@Suppress("UNUSED_PARAMETER") project: Project, element: Any?): Module? = element as? Module

fun moduleContexts(project: Project, elements: Array<out Any>): List<Module> =
  elements.mapNotNull { moduleContext(project, it) }.distinct()
