// Stand-in for the host platform's DataManager: data providers registered on Swing components, asked from a component up.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component
import java.util.WeakHashMap
import javax.swing.JComponent

/**
 * Only providers registered here answer; the platform also asks components that implement
 * DataProvider themselves.
 */
open class DataManager {
  open fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }.firstNotNullOfOrNull { synchronized(providers) { providers[it] }?.getData(dataId) }
  }

  companion object {
    private val providers = WeakHashMap<Component, DataProvider>()
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance

    @JvmStatic
    fun registerDataProvider(component: JComponent, provider: DataProvider) {
      synchronized(providers) { providers[component] = provider }
    }

    @JvmStatic
    fun removeDataProvider(component: JComponent) {
      synchronized(providers) { providers.remove(component) }
    }
  }
}
