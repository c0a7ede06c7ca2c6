// Stand-in for the host platform's ActionCallback: the callback of an operation that is already done.
package com.intellij.openapi.util

class ActionCallback private constructor() {
  companion object {
    @JvmField
    val DONE = ActionCallback()
  }
}
