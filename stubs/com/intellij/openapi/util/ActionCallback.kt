// Stand-in for the host platform's ActionCallback: an operation that is done or not yet.
package com.intellij.openapi.util

class ActionCallback(@Volatile var isDone: Boolean = false) {
  fun setDone() {
    isDone = true
  }

  companion object {
    @JvmField
    val DONE = ActionCallback(true)
  }
}
