// Stand-in for the host platform's actions, action groups and presentations.
package com.intellij.openapi.actionSystem

open class Presentation(text: String? = null) {
  var text: String? = text
  var isEnabled: Boolean = true
  var isVisible: Boolean = true

  fun copy(): Presentation = Presentation(text).also { it.isEnabled = isEnabled; it.isVisible = isVisible }
}

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

/**
 * Holds only a data context, presentation and place; the platform's event also holds the input
 * event and its modifiers.
 */
class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String)

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null) : ActionGroup(text) {
  private val actions = ArrayList<AnAction>()

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()

  fun addAll(vararg actions: AnAction) {
    this.actions.addAll(actions)
  }

  fun removeAll() = actions.clear()
}
