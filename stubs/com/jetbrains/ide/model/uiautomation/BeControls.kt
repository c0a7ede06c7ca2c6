// Stand-in for the protocol's Be control models (generated style): containers, text, lists, combo boxes, borders,
// margins, sizes, shortcuts and validation.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.CopyOnWriteArrayList

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class BeSize(val width: Int, val height: Int)

abstract class BeBorder

class BeEmptyBorder : BeBorder()

data class BeTitledBorder(val title: String, val gapSize: Int, val outsideInsets: BeMargin) : BeBorder()

/** A shortcut the frontend handles on the control: it fires [action] when one of [keys] is pressed. */
class BeCustomShortcut(val keys: List<String>, val inChildren: Boolean) {
  val action = Signal<Unit>()
}

enum class ValidationStyle { Border, InnerBorder }

enum class ValidationStates { validationPassed, validationWarning, validationError }

data class ValidationResult(val state: ValidationStates)

abstract class BeControlWithValidationOnProperty : BeControl() {
  val validationResult: IProperty<ValidationResult> = Property(ValidationResult(ValidationStates.validationPassed))
  val validationStyle: IProperty<ValidationStyle> = Property(ValidationStyle.Border)
}

/** A control with behaviours the frontend reports: double clicks. */
class BeBehaviorControl(val control: BeControl) : BeControl() {
  val doubleClick = Signal<Unit>()
}

class BeGrid : BeControl() {
  val items: MutableList<BeControl> = CopyOnWriteArrayList()
}

class BeTextBox(text: String) : BeControlWithValidationOnProperty() {
  val text: IProperty<String> = Property(text)
}

data class BeRichTextValue(val text: String, val foregroundRgb: Int? = null)

class BeRichText : BeAbstractText() {
  val text: IProperty<BeRichTextValue> = Property(BeRichTextValue(""))
}

class BeComboBox : BeControlWithValidationOnProperty() {
  val values: MutableList<BeControl> = CopyOnWriteArrayList()
  val selectedIndex: IProperty<Int> = Property(-1)
}

class BeEditorComboBox(val editor: BeControl) : BeControlWithValidationOnProperty() {
  val values: MutableList<BeControl> = CopyOnWriteArrayList()
  val selectedIndex: IProperty<Int> = Property(-1)
}

enum class BeScrollSettings { NO_AUTOSCROLL, AUTOSCROLL_TO_SELECTION }

class BeTreeGridConfiguration {
  val autoScroll: IProperty<BeScrollSettings> = Property(BeScrollSettings.NO_AUTOSCROLL)
}

/** A line of a tree grid, showing [content], with its child lines. */
class BeTreeGridLine(val content: BeControl?) : BeControl() {
  val children: MutableList<BeTreeGridLine> = CopyOnWriteArrayList()
  val isSelected: IProperty<Boolean> = Property(false)
}

class BeTreeGrid : BeControlWithValidationOnProperty() {
  val fakeRoot = BeTreeGridLine(null)
  val configuration = BeTreeGridConfiguration()
}
