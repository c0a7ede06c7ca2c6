// Stand-in for the host platform's PSI modification notification, published on the project's message bus.
package com.intellij.psi.util

import com.intellij.util.messages.Topic

interface PsiModificationTracker {
  fun interface Listener {
    fun modificationCountChanged()
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic("PSI modifications", Listener::class.java)
  }
}
