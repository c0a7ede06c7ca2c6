/*
 * Picks how each tool window is shown to a remote client session, as a ToolWindowExtractorMode for
 * a tool window id. getBackendToolWindowMode tries these sources in turn: a registry override
 * parsed by getForcedMode, a view-model extractor found for the session, the first matching
 * extension point entry, the factory type, and last the per-id rules in getDefaultMode, which
 * branch on whether the application session is the controller. The ids it compares against are
 * held in a packed table that the init block unpacks into encodedStrings. decodeString turns an
 * entry into text on first use and caches it in decodedStrings, and isSafeToolWindow and
 * getSupportedToolWindowsList use the same lookup.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

internal object BackendToolWindowModeProvider {
  /**
   * Both arrays share one index space of 22 slots: unpackStrings fills encodedStrings, and
   * decodeString fills the matching decodedStrings slot lazily.
   */
  private val encodedStrings = arrayOfNulls<String>(22)
  private val decodedStrings = arrayOfNulls<String>(22)

  init {
    // The first call returns the next free slot, which becomes the start of the second call, so
    // the two parts fill adjacent, non-overlapping ranges.
    val count = unpackStrings("", 7, 1, 0)
    unpackStrings("", 49, 4, count)
  }

  /**
   * A null id always yields DISABLE. Otherwise the first source in the chain that gives a non-null
   * mode wins, so a registry override beats every other source.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    var result = if (id == null) {
      ToolWindowExtractorMode.DISABLE
    } else {
      // The factory check and getDefaultMode run only when neither the override, the session
      // extractor nor an extension point entry gave a mode.
      getForcedMode(id) ?:
      findViewModelExtractor(id, session)?.mode ?:
      ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }?.mode ?:
      if (findToolWindowFactory(id) is ViewModelToolWindowFactory) ToolWindowExtractorMode.PER_CLIENT
      else getDefaultMode(id, session)
    }

    // A controller session is never handed a mode whose isUnsupported is true; such a result is
    // turned into DISABLE after the lookup.
    if (session.isController && result.isUnsupported) {
      result = ToolWindowExtractorMode.DISABLE
    }

    return result
  }

  /**
   * The first group of ids maps to fixed modes whatever the session; only ids not matched there
   * reach the controller split below.
   */
  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    when (id) {
      decodeString(-1117084429, -1117071910, 137929696836109L) -> return ToolWindowExtractorMode.MIRROR
      decodeString(-1117084432, -1117088993, 137929696836109L) -> return ToolWindowExtractorMode.MIRROR
      decodeString(-1117084431, -1117076605, 137929696836109L) -> return ToolWindowExtractorMode.MIRROR
      decodeString(-1117084426, 1117065815, 137929696836109L) -> return ToolWindowExtractorMode.MIRROR
      decodeString(-1117084425, 1117087000, 137929696836109L) -> return ToolWindowExtractorMode.FALLBACK
      decodeString(-1117084428, -1117063754, 137929696836109L) -> return ToolWindowExtractorMode.DISABLE
    }

    val appSession = session.appSession
    if (appSession.isController) {
      return when {
        // For this id a registry flag chooses PROJECTOR_INSTANCING when set, and PER_CLIENT
        // otherwise.
        id == decodeString(-1117084427, 1117075578, 137929696836109L) -> {
          if (Registry.`is`(decodeString(-1117084422, -1117066235, 137929696836109L))) ToolWindowExtractorMode.PROJECTOR_INSTANCING
          else ToolWindowExtractorMode.PER_CLIENT
        }
        // This branch returns MIRROR only while the flag is off. With the flag on, evaluation
        // moves on to the later branches.
        id == decodeString(-1117084421, 1117064588, 137929696836109L) &&
        !Registry.`is`(decodeString(-1117084424, -1117064487, 137929696836109L)) -> ToolWindowExtractorMode.MIRROR
        id == decodeString(-1117084423, -1117084891, 137929696836109L) -> {
          // The debugger host decides for this id, giving PROJECTOR_STEALING or else FALLBACK.
          if (BackendDebuggerHost.useLuxDebugger(appSession)) ToolWindowExtractorMode.PROJECTOR_STEALING
          else ToolWindowExtractorMode.FALLBACK
        }
        else -> ToolWindowExtractorMode.PROJECTOR_STEALING
      }
    }
    else {
      // On a non-controller application session, any id not listed here gets UNSUPPORTED.
      return when {
        id == decodeString(-1117084418, 1117069268, 137929696836109L) &&
        Registry.`is`(decodeString(-1117084417, -1117082651, 137929696836109L)) -> ToolWindowExtractorMode.MIRROR
        id == decodeString(-1117084420, -1117069746, 137929696836109L) -> ToolWindowExtractorMode.MIRROR
        id == decodeString(-1117084419, 1117086267, 137929696836109L) -> ToolWindowExtractorMode.PER_CLIENT
        else -> ToolWindowExtractorMode.UNSUPPORTED
      }
    }
  }

  /**
   * Returns true for exactly two ids and false for every other.
   */
  fun isSafeToolWindow(id: String): Boolean =
    when (id) {
      decodeString(1691907170, -1691897180, 72007729785490L) -> true
      decodeString(1691907196, -1691889828, 72007729785490L) -> true
      else -> false
    }

  /**
   * Reads a registry string of the form key=MODE;key=MODE. For example, with "a=MIRROR; b =
   * DISABLE" and id "b", the second entry trims to key "b" and value "DISABLE", so DISABLE is
   * returned. An empty string or no matching key gives null.
   */
  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val modeList = Registry.stringValue(decodeString(-742493545, -742491325, 77782600232058L))
    if (modeList.isEmpty()) return null

    val kv = modeList.split(';')
    for (keyValueString in kv) {
      val listOfKV = keyValueString.split('=', limit = 2)
      // Entries without '=' are skipped. The limit of 2 keeps any further '=' inside the value.
      if (listOfKV.size != 2) continue

      val key = listOfKV[0].trim()
      val value = listOfKV[1].trim()

      if (id == key) {
        try {
          // valueOf needs the exact enum constant name. An unknown name throws
          // IllegalArgumentException, which is logged, and the loop then goes on, so a later entry
          // with the same key can still match.
          return ToolWindowExtractorMode.valueOf(value)
        }
        catch (e: IllegalArgumentException) {
          Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
          continue
        }
      }
    }

    return null
  }

  /**
   * CLion and AppCode get one bundle message and every other IDE another.
   */
  fun getSupportedToolWindowsList(): String {
    return when {
      PlatformUtils.isCLion() || PlatformUtils.isAppCode() -> SplitBackendBundle.message(decodeString(1387081986, -1387086631, 126773162602473L))
      else -> SplitBackendBundle.message(decodeString(1387081987, 1387094886, 126773162602473L))
    }
  }

  // The packed table is a sequence of length-prefixed chunks, each xor-ed with the part's seed
  private fun unpackStrings(packed: String, firstLength: Int, seed: Int, start: Int): Int {
    // count walks through the shared slots. The value returned is the first slot after the last
    // one written.
    var count = start
    var chunkLength = firstLength
    var pos = 0
    while (true) {
      // Takes the current chunk of chunkLength characters starting at pos.
      val chars = packed.substring(pos, pos + chunkLength).toCharArray()
      var j = 0
      do {
        // The position key repeats with period 7 and is xor-ed with the seed before being applied
        // to each character.
        val positionKey = when (j % 7) {
          0 -> 62
          1 -> 30
          2 -> 97
          3 -> 32
          4 -> 66
          5 -> 76
          else -> 102
        }
        chars[j] = (chars[j].code xor (seed xor positionKey)).toChar()
        j++
      } while (j < chars.size)
      encodedStrings[count++] = String(chars).intern()
      pos += chunkLength
      // After each chunk, the next character's code gives the length of the following chunk.
      // Unpacking stops once pos reaches the end of the packed string.
      if (pos >= packed.length) return count
      chunkLength = packed[pos].code
      pos++
    }
  }

  /**
   * Maps keyA and the low 32 bits of key to a slot index. It decodes that slot only the first time
   * and returns the cached string afterwards.
   */
  private fun decodeString(keyA: Int, keyB: Int, key: Long): String {
    val seed = key.toInt()
    // The mask limits the index to 0..65535, but the key arguments must still land inside the 22
    // filled slots, or the array access fails.
    val keyIndex = (keyA xor seed xor 0xffffdeff.toInt()) and 0xFFFF
    if (decodedStrings[keyIndex] == null) {
      val encodedChars = encodedStrings[keyIndex]!!.toCharArray()
      // The low byte of the first encoded character picks an offset from a 256-entry table. Every
      // byte value has an entry, with the else branch covering 255.
      val xor = when (encodedChars[0].code and 0xFF) {
        0 -> 189
        1 -> 36
        2 -> 125
        3 -> 39
        4 -> 247
        5 -> 106
        6 -> 136
        7 -> 33
        8 -> 115
        9 -> 150
        10 -> 13
        11 -> 243
        12 -> 17
        13 -> 140
        14 -> 254
        15 -> 138
        16 -> 113
        17 -> 116
        18 -> 78
        19 -> 227
        20 -> 97
        21 -> 40
        22 -> 203
        23 -> 77
        24 -> 185
        25 -> 142
        26 -> 96
        27 -> 68
        28 -> 236
        29 -> 152
        30 -> 69
        31 -> 41
        32 -> 165
        33 -> 87
        34 -> 108
        35 -> 135
        36 -> 209
        37 -> 120
        38 -> 5
        39 -> 56
        40 -> 99
        41 -> 4
        42 -> 21
        43 -> 37
        44 -> 212
        45 -> 51
        46 -> 175
        47 -> 123
        48 -> 91
        49 -> 144
        50 -> 46
        51 -> 219
        52 -> 19
        53 -> 220
        54 -> 44
        55 -> 226
        56 -> 213
        57 -> 176
        58 -> 127
        59 -> 90
        60 -> 15
        61 -> 73
        62 -> 137
        63 -> 223
        64 -> 25
        65 -> 88
        66 -> 107
        67 -> 112
        68 -> 148
        69 -> 207
        70 -> 72
        71 -> 179
        72 -> 31
        73 -> 65
        74 -> 53
        75 -> 27
        76 -> 202
        77 -> 57
        78 -> 248
        79 -> 133
        80 -> 155
        81 -> 234
        82 -> 14
        83 -> 128
        84 -> 45
        85 -> 167
        86 -> 11
        87 -> 245
        88 -> 161
        89 -> 59
        90 -> 177
        91 -> 210
        92 -> 198
        93 -> 29
        94 -> 117
        95 -> 86
        96 -> 232
        97 -> 34
        98 -> 246
        99 -> 222
        100 -> 145
        101 -> 157
        102 -> 174
        103 -> 126
        104 -> 6
        105 -> 48
        106 -> 191
        107 -> 149
        108 -> 182
        109 -> 92
        110 -> 166
        111 -> 186
        112 -> 253
        113 -> 32
        114 -> 151
        115 -> 114
        116 -> 47
        117 -> 154
        118 -> 3
        119 -> 118
        120 -> 28
        121 -> 168
        122 -> 10
        123 -> 197
        124 -> 84
        125 -> 109
        126 -> 200
        127 -> 119
        128 -> 105
        129 -> 160
        130 -> 95
        131 -> 252
        132 -> 239
        133 -> 183
        134 -> 80
        135 -> 156
        136 -> 193
        137 -> 201
        138 -> 131
        139 -> 146
        140 -> 215
        141 -> 208
        142 -> 64
        143 -> 159
        144 -> 241
        145 -> 70
        146 -> 249
        147 -> 235
        148 -> 71
        149 -> 100
        150 -> 22
        151 -> 130
        152 -> 60
        153 -> 153
        154 -> 16
        155 -> 43
        156 -> 102
        157 -> 141
        158 -> 30
        159 -> 9
        160 -> 196
        161 -> 147
        162 -> 164
        163 -> 181
        164 -> 49
        165 -> 211
        166 -> 1
        167 -> 218
        168 -> 79
        169 -> 230
        170 -> 26
        171 -> 62
        172 -> 143
        173 -> 38
        174 -> 178
        175 -> 61
        176 -> 188
        177 -> 58
        178 -> 194
        179 -> 228
        180 -> 81
        181 -> 66
        182 -> 83
        183 -> 82
        184 -> 204
        185 -> 251
        186 -> 93
        187 -> 75
        188 -> 214
        189 -> 20
        190 -> 54
        191 -> 192
        192 -> 216
        193 -> 42
        194 -> 240
        195 -> 187
        196 -> 94
        197 -> 0
        198 -> 224
        199 -> 217
        200 -> 231
        201 -> 7
        202 -> 206
        203 -> 169
        204 -> 134
        205 -> 229
        206 -> 35
        207 -> 23
        208 -> 85
        209 -> 101
        210 -> 242
        211 -> 171
        212 -> 74
        213 -> 139
        214 -> 18
        215 -> 244
        216 -> 67
        217 -> 238
        218 -> 103
        219 -> 129
        220 -> 12
        221 -> 124
        222 -> 158
        223 -> 24
        224 -> 104
        225 -> 52
        226 -> 2
        227 -> 255
        228 -> 199
        229 -> 98
        230 -> 163
        231 -> 225
        232 -> 55
        233 -> 180
        234 -> 250
        235 -> 184
        236 -> 162
        237 -> 173
        238 -> 89
        239 -> 50
        240 -> 233
        241 -> 63
        242 -> 190
        243 -> 111
        244 -> 122
        245 -> 132
        246 -> 170
        247 -> 221
        248 -> 110
        249 -> 172
        250 -> 195
        251 -> 8
        252 -> 205
        253 -> 237
        254 -> 121
        else -> 76
      }
      // The low byte and the second byte of keyB xor seed each have the offset subtracted, wrapped
      // into 0..255. For example, a byte of 16 with an offset of 32 gives -16, which becomes 240.
      val mixedKey = keyB xor seed
      var previousKey0 = (mixedKey and 0xFF) - xor
      if (previousKey0 < 0) previousKey0 += 256
      var previousKey1 = ((mixedKey and 0xFFFF) ushr 8) - xor
      if (previousKey1 < 0) previousKey1 += 256

      // Characters at even and odd positions use separate running keys. After each character, its
      // key is rotated right by 3 within 8 bits and xor-ed with the decoded character, so 1
      // becomes 32 before the xor. Each character therefore depends on all earlier ones of the
      // same parity, and decoding must start at position 0.
      for (i in encodedChars.indices) {
        if (i % 2 == 0) {
          encodedChars[i] = (encodedChars[i].code xor previousKey0).toChar()
          previousKey0 = ((previousKey0 ushr 3 or (previousKey0 shl 5)) xor encodedChars[i].code) and 0xFF
        }
        else {
          encodedChars[i] = (encodedChars[i].code xor previousKey1).toChar()
          previousKey1 = ((previousKey1 ushr 3 or (previousKey1 shl 5)) xor encodedChars[i].code) and 0xFF
        }
      }
      // The decoded text is interned and stored, so later calls with the same keys return it
      // without decoding again.
      decodedStrings[keyIndex] = String(encodedChars).intern()
    }
    return decodedStrings[keyIndex]!!
  }
}
