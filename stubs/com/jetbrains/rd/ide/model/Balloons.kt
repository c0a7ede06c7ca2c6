// Stand-in for the protocol's popup models (generated style): balloons the frontend draws and where they point.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BePopupPosition { Above, Below, Left, Right }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

abstract class BePopupPositionContext

data class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BePopupPosition?) : BePopupPositionContext()

data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId, val position: BePopupPosition?) :
  BePopupPositionContext()

data class BePopupPositionEditorGutterContext(val line: Int, val column: Int, val textControlId: TextControlId, val position: BePopupPosition?) :
  BePopupPositionContext()

/** A point in the coordinates of the window the frontend shows. */
data class BePopupPositionScreenContext(val x: Int, val y: Int, val position: BePopupPosition?) : BePopupPositionContext()

data class BeBalloonSettings(val title: String?)

class BeBalloon(val control: BeBehaviorControl, val settings: BeBalloonSettings) {
  /** The frontend hid the balloon: true when it closed with OK. */
  val hideWithResult: ISignal<Boolean> = Signal()
  val updateLayout: ISignal<Unit> = Signal()
  val context: IOptProperty<BePopupPositionContext> = OptProperty()
}

class PopupHostModel {
  val beBalloons: IMutableViewableMap<Int, BeBalloon> = ViewableMap()
}

val IProtocol.popupHostModel: PopupHostModel get() = getOrCreateExtension(PopupHostModel::class) { PopupHostModel() }
