// Stand-in for the host platform's ContentFactory: makes a content for a component.
package com.intellij.ui.content

import javax.swing.JComponent
import javax.swing.JPanel

class ContentFactory private constructor() {
  /**
   * Lockable is ignored here; the platform makes it the tab's pinnable flag.
   */
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
    ContentImpl(component ?: JPanel(), displayName)

  private class ContentImpl(private val component: JComponent, private var displayName: String?) : Content {
    override fun getComponent() = component

    override fun getDisplayName() = displayName

    override fun setDisplayName(displayName: String?) {
      this.displayName = displayName
    }
  }

  companion object {
    private val instance = ContentFactory()

    @JvmStatic
    fun getInstance(): ContentFactory = instance
  }
}
