package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession

enum class BeConversionContext { DEFAULT, LUX, SCROLL_PANE, TREE_GRID, POPUP }

/** How a Swing component is converted to a Be model and kept in step with it. */
class TrackOptions(
  val session: ClientAppSession,
  val componentChangeTrack: Boolean = true,
  val modelChangeTrack: Boolean = true,
  val conversionContext: BeConversionContext = BeConversionContext.DEFAULT,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Any?)? = null
)
