/*
 * Recomputes the search hits on the EDT in three cases: when the session's search filter changes,
 * when a page component is installed, and when that component's lifetime ends. For every
 * configurable of the groups, it matches the trimmed filter, ignoring case, against the page's
 * display name and the label and button texts found in its installed component. The hits are
 * written both to the component's client property and to the session's spotlights map. With no
 * hits, both are cleared.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.Component
import java.awt.Container
import java.util.concurrent.ConcurrentHashMap
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Marks the hits of the frontend's settings search: on each shown page's component (the texts that match, as [SPOTLIGHT_HITS])
 * and in the session's [RemoteSettingsSession.spotlights], by page name.
 */
internal class BackendSpotlightsManager(
  @Suppress("UNUSED_PARAMETER") project: Project?,
  private val groups: List<ConfigurableGroup>,
  private val session: RemoteSettingsSession,
  lifetime: Lifetime,
  private val scope: CoroutineScope,
) {
  /**
   * Holds only pages whose component was installed while its lifetime was alive and has not ended
   * yet. Other pages are matched by display name alone.
   */
  private val components = ConcurrentHashMap<Configurable, JComponent>()

  init {
    session.searchFilter.change.advise(lifetime) { update() }
  }

  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {
    // The put runs only if the lifetime is alive. On termination the component's hits are cleared
    // and update runs again, so the spotlights drop that component's texts.
    lifetime.bracketIfAlive({ components[configurable] = component }, {
      components.remove(configurable)
      component.putClientProperty(SPOTLIGHT_HITS, null)
      update()
    })
    update()
  }

  private fun update() {
    scope.launch(Dispatchers.EDT) {
      // Trimming makes a filter of " font " match as "font". An empty filter gives every page no
      // hits, which clears all marks.
      val filter = session.searchFilter.value.trim()
      for (configurable in groups.flatMap { it.configurables.asList() }) {
        val component = components[configurable]
        val texts = listOf(configurable.displayName) + (component?.let { collectTexts(it) } ?: emptyList())
        // Example: the filter "font" over the texts ["Editor", "Font size"] gives the hits ["Font
        // size"].
        val hits = if (filter.isEmpty()) emptyList() else texts.filter { it.contains(filter, ignoreCase = true) }
        component?.putClientProperty(SPOTLIGHT_HITS, hits.ifEmpty { null })
        // Pages without hits are removed, so the map holds only the pages that currently match.
        if (hits.isEmpty()) session.spotlights.remove(configurable.displayName) else session.spotlights[configurable.displayName] = hits
      }
    }
  }

  private fun collectTexts(component: Component): List<String> {
    val own = when (component) {
      is JLabel -> component.text
      is AbstractButton -> component.text
      else -> null
    }
    // The search is depth-first, so a component's own text comes before the texts of its
    // descendants. Blank texts are dropped.
    val children = (component as? Container)?.components.orEmpty().flatMap { collectTexts(it) }
    return listOfNotNull(own?.takeIf { it.isNotBlank() }) + children
  }

  companion object {
    const val SPOTLIGHT_HITS = "BackendSpotlightsManager.hits"
  }
}
