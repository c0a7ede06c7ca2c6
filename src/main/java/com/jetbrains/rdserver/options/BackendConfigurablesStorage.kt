/*
 * Builds one map, at construction, from settings extensions to the Configurable each one creates.
 * Application extensions come first, then project extensions when a project is given. Every read
 * (the infos, the full list and the lookup by id) uses that one map in insertion order. A page
 * whose creation throws is logged and left out, so the other pages still load.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableInfo

/** The settings pages of the application and of [project], as the frontend's settings dialog lists them. */
internal class BackendConfigurablesStorage(project: Project?) {
  private val configurables: Map<ConfigurableEP, Configurable> = LinkedHashMap<ConfigurableEP, Configurable>().apply {
    val extensions = Configurable.APPLICATION_CONFIGURABLE.extensionList.map { it to null } +
                     if (project == null) emptyList() else Configurable.PROJECT_CONFIGURABLE.extensionList.map { it to project }
    for ((extension, owner) in extensions) {
      // Application pages are created with a null owner and project pages with the project.
      // getOrLogException yields null on failure, so nothing is put for that extension.
      runCatching { extension.createConfigurable(owner) }.getOrLogException(LOG)?.let { put(extension, it) }
    }
  }

  val configurablesInfos: List<ConfigurableInfo> = configurables.map { (extension, configurable) ->
    ConfigurableInfo(extension.id, configurable.displayName, extension.parentId)
  }

  val allConfigurables: List<Configurable> get() = configurables.values.toList()

  /**
   * This is a linear scan in insertion order, so if two extensions share an id, the first one
   * wins.
   */
  fun getConfigurable(id: String): Configurable? = configurables.entries.firstOrNull { it.key.id == id }?.value

  companion object {
    private val LOG = logger<BackendConfigurablesStorage>()
  }
}
