/*
 * Converts a Swing JComboBox into a remote UI control, building an editable or non-editable model
 * according to the combo box's editable flag, then adding enabled state, default property
 * tracking, validation tracking and an optional empty border. Both builders make one control per
 * model entry by running the entry through the combo box's own cell renderer via convertItems.
 * Selection changes from the remote model are written back to the Swing component between the
 * beforeModelChange and afterModelChange hooks of TrackOptions. For non-editable boxes with
 * component tracking, Swing list-data events rebuild the items while the lifetime lives. Client
 * property keys come from decodeString, whose tables the companion object fills at class load.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.util.ArrayList
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Holds no per-instance state, so one instance can convert any number of combo boxes with element
 * type T.
 */
class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {

    override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // The result is the validation-capable control itself, or that same control wrapped in an
        // empty border.
        return (if (!component.isEditable) {
            getNonEditable(component, lifetime, trackOptions)
        } else {
            getEditable(component, lifetime, trackOptions)
        }).let { control: BeControlWithValidationOnProperty ->
            control.enabled.set(component.isEnabled)

            ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, control, lifetime)

            // Two specific property values map to the error and warning states and null resets to
            // passed; any other value leaves the current validation result as it is.
            ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, decodeString(-30532152, 30512347, 132315026965112L.toInt()), trackOptions, lifetime) { newValue ->
                if (newValue == decodeString(-767769197, -767771560, 119279063964199L.toInt())) control.validationResult.set(ValidationResult(ValidationStates.validationError))
                else if (newValue == decodeString(-767769188, -767761587, 119279063964199L.toInt())) control.validationResult.set(ValidationResult(ValidationStates.validationWarning))
                else if (newValue == null) control.validationResult.set(ValidationResult(ValidationStates.validationPassed))
            }

            // Comparing against Boolean.TRUE means a missing or non-Boolean property counts as
            // false and the control keeps its default border.
            if (java.lang.Boolean.TRUE == component.getClientProperty(decodeString(-30532145, 30518666, 132315026965112L.toInt()))) {
                control.withBorder(BeEmptyBorder())
            } else {
                control
            }
        }
    }

    /**
     * Only selection flows back to Swing here: no list-data listener is registered, so the item
     * list stays as it was at creation.
     */
    private fun getEditable(component: JComboBox<T>, lifetime: Lifetime,
                            trackOptions: TrackOptions): BeEditorComboBox {


        // Items get a new TrackOptions built from the session and false rather than the caller's
        // options, so rendered entries are tracked differently from the combo box itself.
        fun convertEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime) =
            convertItems(component) { item, index ->
                component.renderer.getListCellRendererComponent(JList<T>(), item, index, false, false)!!
                    .toBeModel(TrackOptions(trackOptions.session, false), lifetime)
            }


        val items = convertEditableItems(component, trackOptions, lifetime)
        val editComponent = component.editor.editorComponent
        // The editor component, not the combo box, becomes the inner control of the editable
        // model.
        val combobox = editComponent.toBeModel(trackOptions, lifetime)
        return BeEditorComboBox(combobox).apply {
            this.values.addAll(items)
            this.validationStyle.set(ValidationStyle.Border)
            // Each new index from the model side is applied to the Swing box for as long as the
            // lifetime lasts, wrapped in the caller's before and after hooks.
            this.selectedIndex.change.advise(lifetime) {
                trackOptions.beforeModelChange?.invoke()
                component.selectedIndex = it
                trackOptions.afterModelChange?.invoke()
            }
        }
    }

    private fun getNonEditable(
        component: JComboBox<T>,
        lifetime: Lifetime,
        trackOptions: TrackOptions
    ): BeComboBox {

        fun convertNonEditableItems(
            component: JComboBox<T>,
            trackOptions: TrackOptions,
            lifetime: Lifetime,
        ) = convertItems(component) { item, index ->
            component.renderer.getListCellRendererComponent(JList<T>(), item, index, false, false)!!
                .toBeModel(TrackOptions(trackOptions.session, false), lifetime)
        }

        // A mutable list lets the data listener clear and refill the same list that
        // onFlipSelectedItem searches with indexOf.
        val items = convertNonEditableItems(component, trackOptions, lifetime).toMutableList()
        val selectedIndex = component.selectedIndex
        // getOrNull covers a selectedIndex of -1 or out of range: with three items and no
        // selection the first item is shown; with an empty model the renderer is asked to draw
        // null at index 0, using the caller's trackOptions.
        val item = items.getOrNull(selectedIndex)
        val selectedModel = item ?: items.firstOrNull()
        ?: component.renderer.getListCellRendererComponent(JList<T>(), null, 0, false, false)
            .toBeModel(trackOptions, lifetime)
        return lifetime.combobox(
            items,
            selectedModel,
            "",
            onFlipSelectedItem = { selectedControl ->
                if (trackOptions.modelChangeTrack) {
                    trackOptions.beforeModelChange?.invoke()
                    // A provided combo box takes the selection instead of the converted one
                    val targetComboBox = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component
                    // indexOf compares by equality against the current items; a control not found
                    // gives -1, which clears the Swing selection.
                    targetComboBox.selectedIndex = items.indexOf(selectedControl)
                    trackOptions.afterModelChange?.invoke()
                }
            },
            itemRepresentation = { it }
        ).also {
            // Swing-side edits to the list are mirrored only when componentChangeTrack is on.
            if (trackOptions.componentChangeTrack) {
                val dataListener = object : ListDataListener {
                    override fun intervalAdded(e: ListDataEvent?) = updateValues()

                    override fun intervalRemoved(e: ListDataEvent?) = updateValues()

                    override fun contentsChanged(e: ListDataEvent?) = updateValues()

                    // Every event reconverts the whole model whatever interval it reports, so
                    // adding one entry to a five-item model renders all six again, and both the
                    // local list and the control's values are replaced.
                    private fun updateValues() {
                        items.clear()
                        items.addAll(convertNonEditableItems(component, trackOptions, lifetime))
                        it.values.clear()
                        it.values.addAll(items)
                    }
                }
                // Ties registration to the lifetime so the listener is removed from the model when
                // the lifetime ends.
                lifetime.bracketIfAlive({ component.model.addListDataListener(dataListener) },
                    { component.model.removeListDataListener(dataListener) })
            }
        }
    }


    /**
     * Walks the model from index 0 to size minus 1, passing each element with its index; an empty
     * model yields an empty list.
     */
    private fun <R> convertItems(component: JComboBox<T>, itemConverter: (T?, Int) -> R): List<R> {
        val length = component.model.size
        val items = ArrayList<R>()
        for (i in 0 until length) {
            items.add(itemConverter(component.model.getElementAt(i), i))
        }
        return items
    }

    companion object {
        /**
         * Eleven slots filled once in init; decodeString reads them by index.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of the same size, null in each slot until that entry is first decoded.
         */
        private val decodedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            // The first call fills from slot 0 and returns the next free slot, where the second
            // call continues.
            count = unpackStrings("", 9, 80, strings, count)
            unpackStrings("", 2, 28, strings, count)
            encodedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        // Splits length-prefixed chunks out of the packed data and unmasks each chunk
        private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var position = 0
            var length = firstLength
            // The first chunk's length is given; after each chunk the next character holds the
            // following chunk's length, and the loop returns the next free slot once the data is
            // used up.
            while (true) {
                val chars = data.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    // Each character is XORed with key xor chunkMask(j % 7); for j = 8 with key 80
                    // the mask index is 1, giving 80 xor 26 = 74.
                    chars[j] = (chars[j].code xor (key xor chunkMask(j % 7))).toChar()
                }
                target[index++] = String(chars).intern()
                position += length
                if (position < data.length) {
                    length = data[position].code
                    position++
                } else {
                    return index
                }
            }
        }

        /**
         * Gives the per-position mask, repeating every seven characters.
         */
        private fun chunkMask(position: Int): Int =
            when (position) { 0 -> 36; 1 -> 26; 2 -> 6; 3 -> 6; 4 -> 72; 5 -> 78; else -> 97 }

        // Decodes a packed string once and caches the result
        private fun decodeString(indexKey: Int, cipherKey: Int, seed: Int): String {
            // The slot comes from the low 16 bits of indexKey xor seed xor 0x5fb3.
            val index = (indexKey xor seed xor 0x5fb3) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first character picks a shift through the substitution
                // table.
                val shift = substitution(chars[0].code and 0xff)
                val mixed = cipherKey xor seed
                // The even key comes from the low byte of cipherKey xor seed and the odd key from
                // its second byte, each minus shift and wrapped into 0..255; a byte of 10 with
                // shift 30 gives -20 + 256 = 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The key is rotated right by three bits within a byte, then XORed with
                        // the character just decoded, so each character depends on earlier ones of
                        // the same parity; rotating 1 gives 32.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Later calls with the same slot return this cached string without decoding again.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Maps 0..254 through the table; any other value, including 255, maps to 61. Callers mask
         * the input to one byte first.
         */
        private fun substitution(value: Int): Int = when (value) {
            0 -> 127; 1 -> 145; 2 -> 98; 3 -> 99; 4 -> 3; 5 -> 178; 6 -> 55; 7 -> 104; 8 -> 57; 9 -> 87
            10 -> 64; 11 -> 81; 12 -> 242; 13 -> 77; 14 -> 51; 15 -> 32; 16 -> 46; 17 -> 196; 18 -> 138; 19 -> 181
            20 -> 140; 21 -> 244; 22 -> 241; 23 -> 194; 24 -> 180; 25 -> 231; 26 -> 4; 27 -> 190; 28 -> 255; 29 -> 97
            30 -> 50; 31 -> 2; 32 -> 209; 33 -> 198; 34 -> 211; 35 -> 8; 36 -> 75; 37 -> 53; 38 -> 29; 39 -> 84
            40 -> 239; 41 -> 38; 42 -> 52; 43 -> 245; 44 -> 246; 45 -> 54; 46 -> 7; 47 -> 204; 48 -> 39; 49 -> 107
            50 -> 22; 51 -> 116; 52 -> 66; 53 -> 78; 54 -> 254; 55 -> 112; 56 -> 85; 57 -> 142; 58 -> 103; 59 -> 100
            60 -> 225; 61 -> 93; 62 -> 193; 63 -> 232; 64 -> 153; 65 -> 237; 66 -> 20; 67 -> 125; 68 -> 37; 69 -> 238
            70 -> 28; 71 -> 168; 72 -> 10; 73 -> 230; 74 -> 24; 75 -> 206; 76 -> 111; 77 -> 63; 78 -> 141; 79 -> 58
            80 -> 187; 81 -> 6; 82 -> 68; 83 -> 221; 84 -> 162; 85 -> 177; 86 -> 44; 87 -> 243; 88 -> 92; 89 -> 9
            90 -> 21; 91 -> 174; 92 -> 155; 93 -> 147; 94 -> 152; 95 -> 49; 96 -> 156; 97 -> 182; 98 -> 159; 99 -> 217
            100 -> 229; 101 -> 157; 102 -> 247; 103 -> 151; 104 -> 43; 105 -> 109; 106 -> 160; 107 -> 133; 108 -> 235; 109 -> 197
            110 -> 171; 111 -> 11; 112 -> 101; 113 -> 183; 114 -> 136; 115 -> 135; 116 -> 42; 117 -> 45; 118 -> 69; 119 -> 0
            120 -> 179; 121 -> 124; 122 -> 146; 123 -> 240; 124 -> 94; 125 -> 89; 126 -> 82; 127 -> 56; 128 -> 173; 129 -> 40
            130 -> 5; 131 -> 62; 132 -> 169; 133 -> 253; 134 -> 216; 135 -> 202; 136 -> 106; 137 -> 70; 138 -> 227; 139 -> 65
            140 -> 119; 141 -> 115; 142 -> 117; 143 -> 41; 144 -> 203; 145 -> 149; 146 -> 113; 147 -> 129; 148 -> 131; 149 -> 15
            150 -> 158; 151 -> 234; 152 -> 163; 153 -> 118; 154 -> 164; 155 -> 200; 156 -> 80; 157 -> 223; 158 -> 76; 159 -> 105
            160 -> 114; 161 -> 167; 162 -> 95; 163 -> 18; 164 -> 19; 165 -> 74; 166 -> 35; 167 -> 143; 168 -> 130; 169 -> 148
            170 -> 132; 171 -> 102; 172 -> 205; 173 -> 233; 174 -> 226; 175 -> 208; 176 -> 195; 177 -> 199; 178 -> 161; 179 -> 108
            180 -> 47; 181 -> 207; 182 -> 27; 183 -> 201; 184 -> 170; 185 -> 252; 186 -> 214; 187 -> 16; 188 -> 185; 189 -> 60
            190 -> 249; 191 -> 79; 192 -> 236; 193 -> 23; 194 -> 218; 195 -> 184; 196 -> 110; 197 -> 165; 198 -> 172; 199 -> 126
            200 -> 59; 201 -> 139; 202 -> 189; 203 -> 123; 204 -> 150; 205 -> 248; 206 -> 90; 207 -> 128; 208 -> 228; 209 -> 219
            210 -> 67; 211 -> 48; 212 -> 120; 213 -> 186; 214 -> 26; 215 -> 31; 216 -> 13; 217 -> 251; 218 -> 192; 219 -> 12
            220 -> 212; 221 -> 166; 222 -> 121; 223 -> 250; 224 -> 88; 225 -> 73; 226 -> 154; 227 -> 224; 228 -> 34; 229 -> 71
            230 -> 91; 231 -> 188; 232 -> 175; 233 -> 213; 234 -> 191; 235 -> 33; 236 -> 210; 237 -> 72; 238 -> 14; 239 -> 144
            240 -> 36; 241 -> 30; 242 -> 220; 243 -> 222; 244 -> 83; 245 -> 17; 246 -> 86; 247 -> 25; 248 -> 137; 249 -> 134
            250 -> 1; 251 -> 215; 252 -> 176; 253 -> 122; 254 -> 96; else -> 61
        }
    }

}
