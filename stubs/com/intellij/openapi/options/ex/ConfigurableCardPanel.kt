// Stand-in for the host platform's ConfigurableCardPanel: creates a settings page's component, loaded with the current settings.
package com.intellij.openapi.options.ex

import com.intellij.openapi.options.Configurable
import javax.swing.JComponent
import javax.swing.JPanel

object ConfigurableCardPanel {
  @JvmStatic
  fun createConfigurableComponent(configurable: Configurable): JComponent {
    val component = configurable.createComponent() ?: JPanel()
    configurable.reset()
    return component
  }
}
