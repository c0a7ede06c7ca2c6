// Stand-in for the host platform's remote-transfer marks: components marked well BE-controlizable or forbidden in Lux.
package com.intellij.ui

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

object RemoteTransferUIManager {
  private val FORBIDDEN_IN_LUX = Key.create<Boolean>("RemoteTransferUIManager.forbiddenInLux")
  private val WELL_CONTROLIZABLE = Key.create<Boolean>("RemoteTransferUIManager.wellBeControlizable")

  @JvmStatic
  fun forbidBeControlizationInLux(component: UserDataHolder) = component.putUserData(FORBIDDEN_IN_LUX, true)

  @JvmStatic
  fun forbidBeControlizationInLux(component: JComponent) = component.putClientProperty(FORBIDDEN_IN_LUX, true)

  @JvmStatic
  fun isBeControlizationForbiddenInLux(component: UserDataHolder): Boolean = component.getUserData(FORBIDDEN_IN_LUX) == true

  @JvmStatic
  fun isBeControlizationForbiddenInLux(component: JComponent): Boolean = component.getClientProperty(FORBIDDEN_IN_LUX) == true

  @JvmStatic
  fun isWellBeControlizable(component: JComponent): Boolean = component.getClientProperty(WELL_CONTROLIZABLE) == true
}
