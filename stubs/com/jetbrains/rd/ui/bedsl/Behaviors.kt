// Stand-in for the Be-model behaviours: custom shortcuts and double clicks, handled while the lifetime lives.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCustomShortcut
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T : BeControl> T.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, inChildren: Boolean, action: () -> Unit): T {
  val model = BeCustomShortcut(shortcut.keyStrokes.map { it.toString() }, inChildren)
  model.action.advise(lifetime) { action() }
  lifetime.bracketIfAlive({ customShortcuts.add(model) }, { customShortcuts.remove(model) })
  return this
}

fun BeControl.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeBehaviorControl =
  BeBehaviorControl(this).apply { doubleClick.advise(lifetime) { action() } }
