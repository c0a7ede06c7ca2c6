// Stand-in for the host platform's tool-window extraction: how a tool window reaches a remote client, and who says so.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.wm.ToolWindowFactory

enum class ToolWindowExtractorMode {
  DISABLE, MIRROR, PER_CLIENT, PROJECTOR_STEALING, PROJECTOR_INSTANCING, FALLBACK, UNSUPPORTED;

  val isUnsupported: Boolean get() = this == UNSUPPORTED
}

/** A tool window's mode declared by id. */
class ToolWindowExtractorEP(val id: String?, val mode: ToolWindowExtractorMode?) {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowExtractorEP>("com.intellij.toolWindowExtractor")
  }
}

/** Decides the mode of the tool windows it applies to, per client session. */
interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode

  fun isApplicable(toolWindowId: String, session: ClientProjectSession): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowViewModelExtractor")
  }
}

/** A factory whose tool window is built from view models, so each client gets its own. */
interface ViewModelToolWindowFactory : ToolWindowFactory
