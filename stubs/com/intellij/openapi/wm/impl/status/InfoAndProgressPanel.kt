// Stand-in for the host platform's status-bar progress panel: the client-property key that marks a balloon never shown.
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  @JvmField
  val FAKE_BALLOON: Any = "FAKE_BALLOON"
}
