/*
 * Pushes later changes of a Swing component's state to its Be control, but only when the options
 * ask for component tracking. The listeners are attached in bracketIfAlive's opening action and
 * detached in its closing one, so they stop when the lifetime ends. Only default properties and
 * visibility are handled together; any other property is followed one at a time through a caller's
 * callback.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.getControlVisibility
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

/** Keeps a control in step with its component's changes while the lifetime lives, if the options track the component. */
internal object ComponentPropertiesTrackerUtil {
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    if (!trackOptions.componentChangeTrack) return
    // Forwards only enabled, focusable and tooltip changes, and each one rereads the component
    // rather than using the event's value. Any other property name is ignored.
    val propertyListener = PropertyChangeListener { event ->
      when (event.propertyName) {
        "enabled" -> control.enabled.set(component.isEnabled)
        "focusable" -> control.focusable.set(component.isFocusable)
        JComponent.TOOL_TIP_TEXT_KEY -> control.tooltip.set(component.toolTipText)
      }
    }
    // Visibility is recomputed through getControlVisibility on both show and hide, rather than
    // being set from the kind of event.
    val visibilityListener = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) = control.visible.set(component.getControlVisibility())
      override fun componentHidden(e: ComponentEvent) = control.visible.set(component.getControlVisibility())
    }
    lifetime.bracketIfAlive({
      component.addPropertyChangeListener(propertyListener)
      component.addComponentListener(visibilityListener)
    }, {
      component.removePropertyChangeListener(propertyListener)
      component.removeComponentListener(visibilityListener)
    })
  }

  /**
   * Passes the raw new value of one named property to the callback, which must cast it itself.
   */
  fun trackComponentNamedProperty(component: JComponent, propertyName: String, trackOptions: TrackOptions, lifetime: Lifetime,
                                  onChange: (Any?) -> Unit) {
    if (!trackOptions.componentChangeTrack) return
    val listener = PropertyChangeListener { event -> onChange(event.newValue) }
    lifetime.bracketIfAlive({ component.addPropertyChangeListener(propertyName, listener) },
                            { component.removePropertyChangeListener(propertyName, listener) })
  }
}
