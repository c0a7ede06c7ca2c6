/*
 * Converts a Swing new-item popup panel into a remote UI control built from a text box and an
 * optional item list. It walks the panel's Swing tree and converts every child component, then
 * picks the first text box and the first tree grid from the results. Enter in the text box and a
 * double-click on the list both run the panel's apply action. When the list has two or more lines,
 * up and down keys in the text box move the selection around the list. A companion object supplies
 * the fallback label text through a cached, key-driven character transform.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
  override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Each JComponent found depth-first is converted on its own, and the model descendants of
    // every converted root are flattened into one sequence.
    val descendants = TreeTraverse.descendantsDfs(component) { it.components.filterIsInstance<JComponent>().asSequence() }
      .map { root -> toBeModel(root, trackOptions, lifetime).descendants() }
      .flatten()

    // Show validation errors as an inner border
    val textBox = descendants.filterIsInstance<BeTextBox>().firstOrNull()
    textBox?.validationStyle?.set(ValidationStyle.InnerBorder)

    val grid = descendants.filterIsInstance<BeTreeGrid>().firstOrNull()

    val beControl: BeControl? =
      textBox?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
        component.applyAction.consume(null)
      }

    val gridControl: BeControl? = grid?.let { aGrid ->
      when {
        // A grid with zero or one top-level line needs no keyboard navigation, so only the text
        // box control is returned and the grid is dropped.
        aGrid.fakeRoot.children.isEmpty() ||
        aGrid.fakeRoot.children.size == 1 -> beControl
        // Without a text box there is nothing to attach shortcuts to, so the grid is returned by
        // itself.
        beControl == null -> aGrid
        else -> {
          // Keep the selected line scrolled into view
          aGrid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)

          // The lines are captured into a list once, and both shortcut handlers index into that
          // same list.
          val allItems = aGrid.descendantsOfType(BeTreeGridLine::class.java).toList()

          beControl
            .withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
              // Move up
              val selectedIndex = allItems.indexOfFirst { item -> item.isSelected.value }
                .takeIf { it >= 0 } ?: return@withCustomShortcut

              allItems[selectedIndex].isSelected.value = false

              // Moving up from the first line wraps to the last line: with 3 lines, index 0
              // becomes index 2.
              val nextSelectedIndex =
                if (selectedIndex == 0) allItems.size - 1
                else selectedIndex - 1

              allItems[nextSelectedIndex].isSelected.value = true
            }
            .withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
              // Move down
              val selectedIndex = allItems.indexOfFirst { item -> item.isSelected.value }
                .takeIf { it >= 0 } ?: return@withCustomShortcut

              allItems[selectedIndex].isSelected.value = false

              // Moving down from the last line wraps to the first line: with 3 lines, index 2
              // becomes index 0.
              val nextSelectedIndex =
                if (selectedIndex != allItems.size - 1) selectedIndex + 1
                else 0

              allItems[nextSelectedIndex].isSelected.value = true
            }

          val listBehaviorWrapper = aGrid.withDoubleClick(lifetime) { component.applyAction.consume(null) }

          // The text box sits above the list, so keyboard focus can stay in the text box while the
          // list selection changes.
          verticalGrid {
            row { beControl }
            row { listBehaviorWrapper }
          }
        }
      }
    }

    // The result prefers the combined grid control, then the text box alone, and falls back to a
    // label when neither is found.
    return gridControl ?: beControl ?: label(SplitBackendBundle.message(
      decryptString(-1442032140 + -(-28832).toChar().code, 1442032140 + (-18371).toChar().code, 55403636032895L.toInt())))
  }

  companion object {
    /**
     * Has 256 entries, so any low byte of a character can index it.
     */
    private val SUBSTITUTION = intArrayOf(
      235, 90, 189, 252, 132, 155, 50, 136, 97, 131,
      121, 35, 167, 197, 198, 236, 44, 249, 238, 70,
      11, 18, 64, 115, 8, 247, 89, 154, 99, 81,
      127, 82, 215, 153, 52, 140, 175, 200, 25, 138,
      88, 13, 125, 159, 79, 201, 144, 76, 202, 123,
      143, 248, 98, 116, 6, 223, 181, 85, 47, 37,
      174, 109, 232, 152, 41, 246, 134, 205, 207, 213,
      36, 218, 211, 225, 195, 113, 254, 165, 234, 16,
      173, 58, 111, 34, 141, 14, 102, 163, 93, 30,
      46, 187, 226, 130, 112, 75, 67, 184, 231, 204,
      250, 137, 68, 45, 128, 21, 245, 227, 0, 108,
      229, 5, 7, 239, 126, 183, 240, 27, 43, 22,
      129, 94, 151, 242, 42, 228, 133, 241, 244, 221,
      255, 122, 120, 161, 142, 53, 157, 72, 185, 164,
      38, 19, 171, 156, 55, 114, 243, 206, 210, 95,
      54, 96, 4, 91, 61, 217, 216, 251, 148, 48,
      188, 100, 103, 9, 104, 23, 1, 31, 17, 230,
      219, 186, 57, 92, 29, 172, 66, 20, 147, 139,
      160, 15, 170, 214, 56, 177, 190, 49, 33, 118,
      146, 124, 69, 78, 110, 51, 71, 209, 87, 176,
      60, 162, 39, 74, 10, 192, 194, 150, 179, 80,
      119, 117, 26, 28, 212, 168, 32, 149, 222, 208,
      182, 166, 203, 178, 193, 105, 101, 196, 106, 253,
      65, 83, 135, 24, 59, 220, 77, 237, 2, 233,
      73, 84, 169, 12, 191, 158, 62, 63, 40, 107,
      224, 180, 86, 199, 3, 145
    )

    /**
     * Cycled by character position modulo 7 while each segment is unmasked.
     */
    private val SEGMENT_MASKS = intArrayOf(44, 104, 83, 80, 109, 73, 108)

    /**
     * Holds the unmasked segments, indexed by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Caches decoded results per slot, so each slot is transformed at most once.
     */
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      // Two packed blobs of length-prefixed segments, each unmasked with its own key
      for ((blob, firstLength, key) in listOf(Triple("", 9, 127), Triple("", 2, 75))) {
        var length = firstLength
        // Starting at -1 means the first segment begins at index 0, while every later increment
        // skips the length character that sits before its segment.
        var offset = -1
        while (blob.isNotEmpty()) {
          offset++
          val chars = blob.substring(offset, offset + length).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor SEGMENT_MASKS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) break
          // The character right after a segment gives the length of the next segment.
          length = blob[offset].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(11)
    }

    // Resolves an obfuscated string constant, caching the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must fall within the 11 slots.
      val slot = (id xor key xor 0x43ef) and 0xffff
      decryptedStrings[slot]?.let { return it }

      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first character selects a table value, which is subtracted from both
      // masks modulo 256.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) evenMask += 256
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) oddMask += 256

      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // After each even-index character is decoded, its mask is rotated right by 3 within 8
          // bits and XORed with that decoded character, so a mask of 0x01 rotates to 0x20. Each
          // character therefore depends on the ones decoded before it.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          // Odd-index characters keep their own mask, which changes by the same rule.
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }

      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
