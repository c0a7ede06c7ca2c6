/*
 * Tests toBeModel, which turns Swing components into Be controls bound to a session for a
 * lifetime, and also tests the ComponentConverterUtil helpers. options builds TrackOptions with a
 * conversion context, and the context (DEFAULT, POPUP or TREE_GRID) changes what is converted.
 * list makes a single-selection JList; press fires each custom shortcut whose keys include a key's
 * keystroke; selection reads the isSelected flag of each tree-grid row. The lifetime is ended
 * after each test.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.*
import java.awt.event.*
import javax.swing.*
import javax.swing.border.EmptyBorder

class BeModelConversionTest {
  private val lifetime = LifetimeDefinition()
  private val session = RemoteAppSessionImpl(ClientId("be"), "be", Protocol("be", lifetime), lifetime)
  private fun options(context: BeConversionContext = BeConversionContext.DEFAULT) = TrackOptions(session, conversionContext = context)

  @AfterEach
  fun tearDown() = lifetime.terminate()

  private fun list(vararg items: String, selected: Int = -1) =
    JList(arrayOf(*items)).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION; selectedIndex = selected }

  private fun BeControl.press(key: String) =
    customShortcuts.filter { KeyStroke.getKeyStroke(key).toString() in it.keys }.forEach { it.action.fire(Unit) }

  private fun BeTreeGrid.selection() = fakeRoot.children.map { it.isSelected.value }

  @Test
  fun `a panel becomes its children, kept in step both ways`() {
    val field = JTextField("name").apply { isEnabled = false }
    val names = list("a", "b", "c", selected = 1)
    // A panel with three children becomes a BeGrid whose items follow the child order.
    val grid = toBeModel(JPanel().apply { add(JLabel("Name:")); add(field); add(names) }, options(), lifetime) as BeGrid
    val (label, textBox, tree) = grid.items
    assertEquals("Name:", (label as BeLabel).text.value)
    assertFalse(textBox.enabled.value)
    // The JList becomes a BeTreeGrid; selected index 1 gives [false, true, false].
    assertEquals(listOf(false, true, false), (tree as BeTreeGrid).selection())

    (textBox as BeTextBox).text.set("other")
    // Text written in the model reaches the field, and the next lines show the reverse direction.
    assertEquals("other", field.text)
    field.text = "third"
    assertEquals("third", textBox.text.value)
    field.isEnabled = true
    assertTrue(textBox.enabled.value)
    tree.fakeRoot.children[2].isSelected.set(true)
    // Selecting row 2 in the model moves the JList selection there, and single selection clears
    // row 1.
    assertEquals(2, names.selectedIndex)
    assertEquals(listOf(false, false, true), tree.selection())
  }

  @Test
  fun `the new-item popup moves the selection with wrap-around and applies on Enter and double click`() {
    var applied = 0
    fun popup(list: JList<String>) = NewItemSimplePopupPanel().apply { add(list); applyAction = Consumer { applied++ } }
    val names = list("a", "b", "c", selected = 1)
    // In a POPUP context, item 0 is the text box and item 1 is the list wrapped in a
    // BeBehaviorControl.
    val model = toBeModel(popup(names), options(BeConversionContext.POPUP), lifetime) as BeGrid
    val textBox = model.items[0] as BeTextBox
    val lines = ((model.items[1] as BeBehaviorControl).control as BeTreeGrid)
    assertEquals(ValidationStyle.InnerBorder, textBox.validationStyle.value)

    textBox.press("DOWN"); textBox.press("DOWN")
    // Starting from index 1, DOWN moves to 2, and a second DOWN wraps to 0.
    assertEquals(0, names.selectedIndex)
    textBox.press("UP")
    // UP from 0 wraps to the last index, 2.
    assertEquals(2, names.selectedIndex)
    assertEquals(listOf(false, false, true), lines.selection())
    textBox.press("ENTER")
    (model.items[1] as BeBehaviorControl).doubleClick.fire(Unit)
    // Enter and the double click each apply once, so the count is 2.
    assertEquals(2, applied)

    val unselected = list("a", "b")
    val noSelection = toBeModel(popup(unselected), options(), lifetime) as BeGrid
    noSelection.items[0].press("DOWN")
    // With nothing selected, DOWN leaves the index at -1.
    assertEquals(-1, unselected.selectedIndex)
    assertTrue(toBeModel(popup(list("only")), options(), lifetime) is BeTextBox)
    // A popup whose list has one item or none converts to just the text box.
    assertTrue(toBeModel(popup(list()), options(), lifetime) is BeTextBox)
  }

  @Test
  fun `helpers convert borders, sizes only in popups and tree grids, ids and clicks`() {
    val field = JTextField().apply { preferredSize = Dimension(100, 20); border = EmptyBorder(1, 2, 3, 4) }
    val inPopup = toBeModel(field, options(BeConversionContext.POPUP), lifetime)
    // A preferred size is carried over in the POPUP context.
    assertEquals(BeSize(100, 20), inPopup.preferredSize.value)
    // EmptyBorder takes top 1, left 2, bottom 3, right 4; BeMargin(2, 1, 4, 3) holds these as
    // left, top, right, bottom.
    assertEquals(BeMargin(2, 1, 4, 3), inPopup.margin.value)
    assertEquals(BeSize(100, 20), toBeModel(field, options(BeConversionContext.TREE_GRID), lifetime).preferredSize.value)
    // The default context carries no preferred size.
    assertNull(toBeModel(field, options(), lifetime).preferredSize.value)

    var click: MouseEvent? = null
    val button = JButton().apply { addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { click = e } }) }
    with(ComponentConverterUtil) {
      button.sendSyntheticClick(2, Rectangle(0, 0, 10, 20))
      // The click lands at the centre of the rectangle: half of width 10 is x 5, half of height 20
      // is y 10, and the click count is 2.
      assertEquals(listOf(2, 5, 10), listOf(click!!.clickCount, click!!.x, click!!.y))
      // A control with a dataId set returns that id.
      assertEquals("data", BeControl().apply { dataId.set("data") }.getControlOrDataId())
      // The button sits in no window, so it is not in a modal-like context.
      assertFalse(isComponentInModalWindowLikeContext(button))
    }
  }
}
