// Stand-in for the host platform's action manager: the registered actions by id.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

open class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  /**
   * A repeated id silently replaces the earlier action here, while the platform reports a
   * duplicate id as an error.
   */
  fun registerAction(id: String, action: AnAction) {
    actions[id] = action
  }

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)
  }
}
