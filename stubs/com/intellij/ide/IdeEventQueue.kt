// Stand-in for the host platform's IdeEventQueue: dispatches an event to its component right away.
package com.intellij.ide

import java.awt.AWTEvent
import java.awt.EventQueue

class IdeEventQueue private constructor() : EventQueue() {
  public override fun dispatchEvent(event: AWTEvent) = super.dispatchEvent(event)

  companion object {
    private val queue by lazy { IdeEventQueue() }

    @JvmStatic
    fun getInstance(): IdeEventQueue = queue
  }
}
