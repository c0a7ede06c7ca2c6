/*
 * Helpers that copy a Swing component's visibility, enabled state, focusability, tooltip, border,
 * insets, size constraints and mnemonic text onto BeControl model objects, and that send synthetic
 * clicks or check whether a component sits in a modal-like window. Border and size conversion
 * depend on the BeConversionContext, and the border path turns most borders into margins through
 * withMargin(Insets). Text assignment runs through processMnemonic, which compares against a
 * prefix produced by decryptString. decryptString reads strings that unpackStrings stores into
 * encryptedStrings when the object initializes, and caches each result in decryptedStrings.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import org.jetbrains.annotations.Nls
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

internal object ComponentConverterUtil {
  /**
   * Sets to [BeControl] initial visibility, enabled state, focusability and tooltip from [JComponent].
   */
  fun BeControl.initDefaultProperties(component: JComponent, invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    // A hidden component maps to the caller's invisibleState rather than always to Hidden.
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    // The tooltip is copied as is, so a component without one passes null.
    tooltip.set(component.toolTipText)
  }

  fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility =
    if (isVisible) ControlVisibility.Visible
    else invisibleState

  /**
   * True only when all four sides are zero.
   */
  fun Insets.isEmpty() = (left == 0) && (top == 0) &&
                         (right == 0) && (bottom == 0)

  fun BeControl.withMargin(insets: Insets): BeControl {
    // Zero insets add no margin and return the same receiver.
    if (insets.isEmpty()) return this
    // JBInsets values pass through BeUtil.descale before becoming margins, while plain Insets are
    // used raw.
    val beMargins = if (insets is JBInsets) {
      BeMarginsBuilder.margin(
        left = BeUtil.descale(insets.left),
        top = BeUtil.descale(insets.top),
        right = BeUtil.descale(insets.right),
        bottom = BeUtil.descale(insets.bottom)
      )
    }
    else {
      BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)
    }
    return withMargin(beMargins)
  }

  /**
   * Unlike withMargin(Insets), this never descales, even for JBInsets.
   */
  fun Insets.toBeMargin(): BeMargin = BeMarginsBuilder.margin(left, top, right, bottom)

  fun String.toBeLabel() = BeLabel(multiline = false).apply { text.set(this@toBeLabel) }

  /**
   * The type checks come first, so an ActionToolbar or editor is skipped even when hidden. A JTree
   * is skipped only inside a scroll pane, and an invisible component only in TREE_GRID.
   */
  private fun Component.doNotConvertBorder(conversionContext: BeConversionContext): Boolean =
    when {
      this is ActionToolbar -> true
      this is EditorComponentImpl -> true
      this is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
      !isVisible -> conversionContext == BeConversionContext.TREE_GRID
      else -> false
    }

  fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (component.doNotConvertBorder(conversionContext)) return this
    // With no border, the control is returned unchanged.
    val border = component.border ?: return this

    // A titled border keeps its title, uses its left inside inset as the gap, and converts its
    // outside insets without descaling.
    if (border is IdeaTitledBorder) {
      return withBorder(BeTitledBorder(
        title = border.title,
        gapSize = border.insideInsets.left,
        outsideInsets = border.outsideInsets.toBeMargin()))
    }

    if (border is NamedBorder &&
        (border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName() ||
         border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName())
    ) {
      // status bar widget borders are not converted
      return this
    }

    // Any other border becomes a margin from its insets for this component, so empty insets add
    // nothing.
    return withMargin(border.getBorderInsets(component))
  }

  private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean {
    // Only popups and tree grids carry explicit size constraints.
    return this == BeConversionContext.POPUP || this == BeConversionContext.TREE_GRID
  }

  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
    // Both sides must be positive, so a 0x100 size is ignored instead of forcing a zero width.
    fun Dimension.isNotEmpty() = (width > 0) && (height > 0)

    if (!conversionContext.shouldConvertSizeConstraints()) return this
    var result = this
    // Only sizes set explicitly on the component count, not those a layout computes.
    if (component.isPreferredSizeSet) {
      if (component.preferredSize.isNotEmpty()) {
        // Each with* call returns a control, so result is reassigned to chain preferred, then max,
        // then min.
        result = result.withPreferredSize(width = component.preferredSize.width, height = component.preferredSize.height)
      }
    }
    if (component.isMaximumSizeSet) {
      if (component.maximumSize.isNotEmpty()) {
        result = result.withMaxSize(width = component.maximumSize.width, height = component.maximumSize.height)
      }
    }
    if (component.isMinimumSizeSet) {
      if (component.minimumSize.isNotEmpty()) {
        result = result.withMinSize(width = component.minimumSize.width, height = component.minimumSize.height)
      }
    }
    return result
  }

  /**
   * Assigns [text] (an empty string if it is null) to the rich text or label receiver, with:
   * 1) the mnemonic processed into the shortcut index
   * 2) the foreground kept only if it is not a theme default
   * @param mnemonicIndex if >= 0, it is used as the mnemonic index instead of the one parsed from the text
   */
  internal fun BeAbstractText.setTextFrom(@Nls text: String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
    // The mnemonic is processed first, so shortcutIndex is set on the receiver before its type is
    // checked. Only rich text and labels get text, and only rich text keeps a non-theme
    // foreground.
    val processedText = processMnemonic(text, mnemonicIndex)
    when (this) {
      is BeRichText -> this.text.set(processedText.toRichText(currentForeground.getCustomForeground()))
      is BeLabel -> this.text.set(processedText)
    }
  }

  /**
   * Sets the mnemonic index (parsed from [text] if [mnemonicIndex] is negative) into the receiver
   * and returns the text, with the mnemonic removed if it was parsed from the text.
   * Texts starting with the checked prefix are returned unchanged.
   */
  private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
    val textOrEmpty = text ?: ""
    // Text starting with the prefix from decryptString, compared case-insensitively, returns
    // early, leaving shortcutIndex untouched and the mnemonic in place.
    if (textOrEmpty.startsWith(
        decryptString(-1765906110 - -29929, -1765906110 - -21648, 66857990004223L.toInt()), ignoreCase = true
      )) return textOrEmpty
    // A non-negative caller index overrides parsing.
    val displayMnemonicIndex = if (mnemonicIndex < 0) {
      UIUtil.getDisplayMnemonicIndex(textOrEmpty)
    }
    else {
      mnemonicIndex
    }
    // The mnemonic marker is stripped only when the index was parsed from the text. A
    // caller-supplied index leaves the text as given.
    val textAfterMnemonicProcessed = if (mnemonicIndex < 0) UIUtil.removeMnemonic(textOrEmpty) else textOrEmpty

    shortcutIndex.set(displayMnemonicIndex)
    return textAfterMnemonicProcessed
  }

  /**
   * Returns null if the receiver color is the default one from the theme ([UIResource]), otherwise the color itself.
   */
  internal fun Color?.getCustomForeground(): Color? = if (this is UIResource) null else this

  /**
   * A non-empty controlId wins. Otherwise dataId is used as a string, and "" is returned when
   * dataId is null.
   */
  internal fun BeControl.getControlOrDataId(): String =
    controlId.value.ifEmpty { dataId.valueOrNull?.toString() ?: "" }

  internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
    // Without bounds, the click lands at (0, 0) in component coordinates.
    val rectCenter = bounds?.getCenter() ?: Point()
    val now = System.currentTimeMillis()
    // A left-button click with the given count, the current time as its timestamp and no popup
    // trigger.
    val syntheticClickEvent = ClickListener.SyntheticClickEvent(this, now, MouseEvent.BUTTON1_DOWN_MASK, rectCenter.x, rectCenter.y, clickCount, false, MouseEvent.BUTTON1)
    // The event goes straight to the IDE event queue, so it is processed by the same dispatch path
    // as real input.
    IdeEventQueue.getInstance()
      .dispatchEvent(syntheticClickEvent)
  }

  /**
   * True if the window or any owner up its chain is a modal Dialog. Otherwise true only when the
   * root pane's SETTINGS_HOST_WINDOW_KEY client property equals true. A null component, no window
   * ancestor, or a window that is not a RootPaneContainer gives false.
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    if (component == null) return false
    val windowAncestor = SwingUtilities.getWindowAncestor(component) ?: return false
    if (isWindowOrItsAncestorModal(windowAncestor)) return true
    return ((windowAncestor as? RootPaneContainer)?.rootPane)?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
  }

  internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) return true
    // The recursion walks the owner chain and stops with false at a window that has no owner.
    return window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false
  }

  /**
   * Filled once, when the object initializes, by unpackStrings. Its 19 slots are indexed the same
   * way as decryptedStrings.
   */
  private val encryptedStrings: Array<String?> = unpackStrings()

  /**
   * Lazily filled cache, one entry per slot of encryptedStrings.
   */
  private val decryptedStrings: Array<String?> = arrayOfNulls(19)

  /**
   * decryptString indexes this table by the low byte of a string's first char. An index outside
   * the table falls back to 204 through getOrElse.
   */
  private val seedTable = intArrayOf(
    200, 21, 141, 110, 92, 19, 213, 26, 20, 232, 235, 47, 104, 31, 58, 72, 100, 154, 173, 246, 174,
    208, 95, 119, 3, 215, 221, 166, 170, 244, 35, 59, 17, 199, 156, 126, 37, 43, 242, 54, 117, 249,
    62, 97, 194, 205, 41, 148, 250, 136, 164, 190, 147, 178, 114, 1, 9, 231, 220, 64, 137, 7, 217,
    192, 48, 68, 160, 61, 139, 158, 71, 70, 216, 66, 89, 143, 179, 33, 162, 159, 225, 152, 237, 251,
    75, 227, 210, 2, 84, 113, 206, 111, 125, 146, 121, 99, 254, 60, 128, 224, 241, 228, 6, 25, 98, 38,
    55, 8, 57, 80, 240, 167, 116, 103, 185, 222, 149, 34, 189, 30, 133, 197, 45, 234, 127, 138, 132, 4,
    198, 69, 165, 14, 142, 239, 255, 172, 177, 87, 168, 218, 193, 79, 107, 15, 76, 191, 108, 85, 131,
    23, 77, 122, 18, 140, 145, 82, 134, 184, 42, 65, 153, 12, 81, 157, 24, 188, 52, 112, 115, 109, 196,
    106, 236, 16, 0, 67, 63, 49, 182, 74, 201, 50, 163, 130, 223, 32, 13, 27, 144, 11, 219, 203, 53,
    151, 102, 39, 86, 207, 211, 51, 247, 202, 186, 118, 155, 180, 129, 226, 120, 214, 93, 135, 36, 252,
    176, 209, 181, 171, 10, 78, 187, 150, 233, 161, 44, 238, 253, 94, 195, 91, 28, 29, 73, 40, 169, 83,
    22, 101, 243, 248, 212, 245, 230, 56, 5, 90, 105, 123, 96, 46, 183, 229, 88, 175, 124,
  )

  /**
   * Both runs write into one array, and the second starts at the count returned by the first, so
   * its strings follow in the next slots.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(19)
    val count = unpackChunks(strings, 0, "", 6, 38)
    unpackChunks(strings, count, "", 19, 84)
    return strings
  }

  // Every chunk after the first is preceded by its length; chunk chars are masked with the key
  private fun unpackChunks(strings: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
    // The mask repeats every 7 chars. For example, char 8 with key 38 uses mask[1] = 54, so it is
    // XORed with 38 xor 54 = 16.
    val mask = intArrayOf(45, 54, 26, 113, 126, 98, 76)
    var count = start
    var length = firstLength
    // Starting at -1 makes the first increment land on 0, since the first chunk has no length
    // prefix. Later increments step past the length char.
    var offset = -1
    while (packed.isNotEmpty()) {
      offset++
      val chars = packed.substring(offset, offset + length).toCharArray()
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      offset += length
      // Returns the index one past the last filled slot once the packed text is consumed.
      if (offset >= packed.length) return count
      // The char right after a chunk gives the next chunk's length as its code.
      length = packed[offset].code
    }
    return count
  }

  private fun decryptString(slot: Int, salt: Int, key: Int): String {
    // The slot is combined with key and a constant by XOR, then masked to 16 bits, to pick the
    // array index.
    val index = slot xor key xor 0x43C4 and 0xFFFF
    // Each index is computed once. Later calls with the same index return the cached string,
    // whatever salt and key they pass.
    if (decryptedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      val seed = seedTable.getOrElse(chars[0].code and 0xFF) { 204 }
      val mixedKey = key xor salt
      // Even positions start from the low byte of key xor salt, and odd positions from its second
      // byte. Both have the seed subtracted.
      var evenKey = (mixedKey and 0xFF) - seed
      // Wraps into 0..255, so a low byte of 10 with seed 30 gives -20 + 256 = 236.
      if (evenKey < 0) evenKey += 256
      var oddKey = (mixedKey and 0xFFFF shr 8) - seed
      if (oddKey < 0) oddKey += 256
      for (position in chars.indices) {
        val c = chars[position]
        // Even and odd positions keep separate running keys.
        if (position % 2 == 0) {
          chars[position] = (c.code xor evenKey).toChar()
          // The next key mixes the shifted key with the char just produced, kept to 8 bits. Chars
          // must therefore be processed in order, each depending on the previous one at the same
          // parity. For example, a key of 1 becomes 32 xor that char.
          evenKey = (evenKey shl 5 or (evenKey shr 3)) xor chars[position].code and 0xFF
        } else {
          chars[position] = (c.code xor oddKey).toChar()
          oddKey = (oddKey shl 5 or (oddKey shr 3)) xor chars[position].code and 0xFF
        }
      }
      // Interned and stored, so the non-null assertion below holds on every return.
      decryptedStrings[index] = String(chars).intern()
    }
    return decryptedStrings[index]!!
  }
}
