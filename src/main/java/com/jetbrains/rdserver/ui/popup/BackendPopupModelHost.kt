package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.PopupHostModel
import com.jetbrains.rd.ide.model.popupHostModel
import com.jetbrains.rdserver.core.protocol

/** The session's popups as the frontend shows them; they go when the session does. */
internal class BackendPopupModelHost(session: ClientAppSession) : Disposable {
  val uiModel: PopupHostModel = session.protocol.popupHostModel

  override fun dispose() {
    uiModel.beBalloons.clear()
  }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }
}
