/*
 * Builds one patch holding the current text and caret state of the requested text controls.
 * getEditorStates opens an accumulating patch session, asks each document's synchronizer for its
 * initial text and each bound editor for its caret, and returns the collected RdPatch, closing any
 * patch session still left open. It then schedules on the UI thread a resend of the markup for the
 * documents and editors involved. Its log messages come from a packed string table that is
 * unpacked when the class loads and decoded on first use by decryptString.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.getEngine

import java.util.HashSet

/**
 * Filled once during class initialization, so an exception in unpackStrings shows up as a failure
 * to initialize this file's class.
 */
private val encryptedStrings: Array<String?> = unpackStrings()
/**
 * Lazy cache of decoded strings indexed like encryptedStrings; it is not synchronized, so
 * concurrent first uses may each decode an entry and store equal interned results.
 */
private val decryptedStrings: Array<String?> = arrayOfNulls(17)

internal val LOG = logger<BackendEditorHost>()

internal suspend fun getEditorStates(session: ClientAppSession, ids: List<TextControlId>): RdPatch {
  val stringSeed = 125499934457217L
  // Empty ids break this precondition, but the check runs only when JVM assertions are enabled.
  assert(ids.isNotEmpty()) { decryptString(-990102780 - -29055, 990102780 - 20319, stringSeed.toInt()) }
  LOG.warn(
    decryptString(-990102780 - -29054, -990102780 - -47128, stringSeed.toInt()) + session.clientId
    + decryptString(-990102780 - -29053, 990102780 - 37162, stringSeed.toInt()) + ids
  )

  val editorStates = try {
    val editorHost: BackendEditorHost = BackendEditorHost.getInstance(session)
    val patchEngine: PatchEngine = session.getEngine()

    val change = decryptString(-990102780 - -29052, -990102780 - -43220, stringSeed.toInt())
    // An already active patch is only logged; execution goes on to open a new session.
    if (patchEngine.hasActivePatch) {
      Logger.getInstance(PatchEngine::class.java).error(decryptString(-990102780 - -29058, 990102780 - 27173, stringSeed.toInt()))
    }

    val submittedPatch: RdPatch = try {
      // use closes the accumulating session when the block exits, whether normally or by an
      // exception.
      patchEngine.openAccumulatingSession(false, change).use {
        // Any exception in the loop is caught and logged to the file logger, which stops the
        // remaining ids but still returns the patch collected so far.
        runCatching {
          with(it.session.changeScope) {
            for (id in ids) {
              // An id whose document has no PatchEngineDocumentSynchronizer is skipped entirely,
              // so its caret is not sent either; an id with a document but no bound editor gets
              // text only.
              id.documentId
                .toSynchronizerOrNull<PatchEngineDocumentSynchronizer>(session)
                ?.sendInitialTextChange() ?: continue

              // sendInitialCaretState needs the accumulating session opened above to still be
              // active.
              editorHost
                .tryGetSynchronizer(id)
                ?.sendInitialCaretState() ?: continue
            }
          }
        }.getOrLogException(fileLogger())

        it.session.getPatch()
      }
    } catch (e: Throwable) {
      if (patchEngine.hasActivePatch) {
        Logger.getInstance(PatchEngine::class.java).error(decryptString(-990102780 - -29062, -990102780 - -17675, stringSeed.toInt()))

        while (patchEngine.hasActivePatch) {
          patchEngine.closeCurrentSession(decryptString(-990102780 - -29061, -990102780 - -43248, stringSeed.toInt()) + change)
        }
      }
      throw e
    }

    // If any session is still active after use has closed this one, it is logged and closed in a
    // loop until none is active.
    if (patchEngine.hasActivePatch) {
      Logger.getInstance(PatchEngine::class.java).error(decryptString(-990102780 - -29056, -990102780 - -27861, stringSeed.toInt()))

      while (patchEngine.hasActivePatch) {
        patchEngine.closeCurrentSession(decryptString(-990102780 - -29063, -990102780 - -21835, stringSeed.toInt()) + change)
      }
    }

    // Runs on the UI thread after the patch has been returned, and looks synchronizers up again at
    // that time instead of reusing the earlier ones.
    application.invokeLater {
      // The session may be disposed before this runs, in which case nothing is sent.
      if (session.isDisposed) return@invokeLater
      // Sets merge ids that share a document or an editor, so each markup model is diffed once per
      // run.
      val documents = HashSet<Document>()
      val editors = HashSet<Editor>()
      for (id in ids) {
        val backendSyncDocument = id.documentId
          .toSynchronizerOrNull<PatchEngineDocumentSynchronizer>(session)
          ?: continue
        documents.add(backendSyncDocument.document)
        val backendSyncEditor = editorHost
          .tryGetSynchronizer(id)
        if (backendSyncEditor != null) editors.add(backendSyncEditor.editor)
      }

      val markupHost = BackendMarkupHost.getInstance(session)
      for (document in documents) {
        // A document's markup model exists per project, so each of the session's projects is
        // tried; getContributor returns null where the document has no model.
        session.projectSessions.forEach { projectSession ->
          markupHost.getContributor(document, projectSession.project)?.recoverMarkupState()
        }
      }
      for (editor in editors) {
        markupHost.getContributor(editor)?.recoverMarkupState()
      }
    }

    submittedPatch
  } catch (e: Throwable) {
    // Catching Throwable means cancellations are logged here too before being rethrown.
    LOG.warn(decryptString(-990102780 - -29067, 990102780 - 41955, stringSeed.toInt()))
    throw e
  }
  LOG.warn(decryptString(-990102780 - -29060, 990102780 - 22271, stringSeed.toInt()))
  return editorStates
}

// Both blobs hold length-prefixed chunks; each chunk is unmasked with the blob's mask and a seven-step key cycle.
private fun unpackStrings(): Array<String?> {
  // Seventeen slots, the same size as the decode cache.
  val strings = arrayOfNulls<String>(17)
  // Each blob call returns the next free slot, so the second blob's strings follow those of the
  // first.
  val count = unpackBlob("", 27, 76, strings, 0)
  unpackBlob("", 13, 10, strings, count)
  return strings
}

/**
 * Reads blob as consecutive chunks: firstLength sizes the first chunk, and after each chunk the
 * next character's code gives the length of the following one. position starts at -1 and is
 * incremented before each read so that the length character is skipped.
 */
private fun unpackBlob(blob: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
  var count = start
  var chunkLength = firstLength
  var position = -1
  while (true) {
    position++
    val chars = blob.substring(position, position + chunkLength).toCharArray()
    for (index in chars.indices) {
      // The step repeats with period seven along the chunk, and each character is XORed with mask
      // xor step, an operation that undoes itself.
      val step = when (index % 7) {
        0 -> 29
        1 -> 90
        2 -> 101
        3 -> 59
        4 -> 72
        5 -> 97
        else -> 123
      }
      chars[index] = (chars[index].code xor (mask xor step)).toChar()
    }
    // Interned so that equal strings share one instance.
    target[count++] = String(chars).intern()
    position += chunkLength
    // Stops once a chunk ends at or past the end of blob, returning the next free slot in target.
    if (position >= blob.length) return count
    chunkLength = blob[position].code
  }
}

// Decodes a packed string lazily and caches it; even and odd characters use separate rolling keys.
private fun decryptString(id: Int, key: Int, seed: Int): String {
  // The low 16 bits of id xor seed xor a constant pick the slot; every caller here passes the same
  // seed with a different id.
  val index = (id xor seed xor 0xffff9102.toInt()) and 0xffff
  if (decryptedStrings[index] == null) {
    val chars = encryptedStrings[index]!!.toCharArray()
    // The low byte of the first character picks an offset from the table below, and 255 falls to
    // the else branch.
    val offset = when (chars[0].code and 0xff) {
      0 -> 163
      1 -> 63
      2 -> 149
      3 -> 98
      4 -> 112
      5 -> 147
      6 -> 211
      7 -> 222
      8 -> 13
      9 -> 185
      10 -> 0
      11 -> 212
      12 -> 186
      13 -> 138
      14 -> 155
      15 -> 64
      16 -> 141
      17 -> 104
      18 -> 88
      19 -> 4
      20 -> 150
      21 -> 77
      22 -> 126
      23 -> 114
      24 -> 38
      25 -> 177
      26 -> 54
      27 -> 219
      28 -> 94
      29 -> 248
      30 -> 170
      31 -> 187
      32 -> 191
      33 -> 113
      34 -> 208
      35 -> 135
      36 -> 103
      37 -> 3
      38 -> 18
      39 -> 140
      40 -> 249
      41 -> 41
      42 -> 217
      43 -> 204
      44 -> 120
      45 -> 254
      46 -> 230
      47 -> 234
      48 -> 19
      49 -> 62
      50 -> 44
      51 -> 45
      52 -> 179
      53 -> 247
      54 -> 146
      55 -> 239
      56 -> 72
      57 -> 20
      58 -> 241
      59 -> 178
      60 -> 162
      61 -> 167
      62 -> 242
      63 -> 50
      64 -> 229
      65 -> 255
      66 -> 189
      67 -> 190
      68 -> 28
      69 -> 127
      70 -> 129
      71 -> 111
      72 -> 110
      73 -> 139
      74 -> 202
      75 -> 52
      76 -> 194
      77 -> 34
      78 -> 21
      79 -> 116
      80 -> 153
      81 -> 89
      82 -> 49
      83 -> 125
      84 -> 82
      85 -> 12
      86 -> 210
      87 -> 81
      88 -> 223
      89 -> 109
      90 -> 232
      91 -> 227
      92 -> 215
      93 -> 32
      94 -> 65
      95 -> 118
      96 -> 17
      97 -> 47
      98 -> 71
      99 -> 171
      100 -> 69
      101 -> 101
      102 -> 214
      103 -> 121
      104 -> 168
      105 -> 218
      106 -> 14
      107 -> 73
      108 -> 15
      109 -> 59
      110 -> 6
      111 -> 70
      112 -> 26
      113 -> 188
      114 -> 221
      115 -> 40
      116 -> 24
      117 -> 237
      118 -> 105
      119 -> 192
      120 -> 51
      121 -> 132
      122 -> 226
      123 -> 30
      124 -> 174
      125 -> 9
      126 -> 180
      127 -> 43
      128 -> 160
      129 -> 133
      130 -> 119
      131 -> 123
      132 -> 58
      133 -> 86
      134 -> 173
      135 -> 27
      136 -> 83
      137 -> 91
      138 -> 66
      139 -> 175
      140 -> 142
      141 -> 130
      142 -> 172
      143 -> 48
      144 -> 206
      145 -> 75
      146 -> 55
      147 -> 10
      148 -> 145
      149 -> 252
      150 -> 144
      151 -> 159
      152 -> 184
      153 -> 154
      154 -> 199
      155 -> 31
      156 -> 251
      157 -> 60
      158 -> 16
      159 -> 176
      160 -> 85
      161 -> 235
      162 -> 46
      163 -> 37
      164 -> 108
      165 -> 198
      166 -> 7
      167 -> 100
      168 -> 35
      169 -> 182
      170 -> 238
      171 -> 106
      172 -> 233
      173 -> 97
      174 -> 90
      175 -> 2
      176 -> 25
      177 -> 128
      178 -> 76
      179 -> 39
      180 -> 193
      181 -> 240
      182 -> 78
      183 -> 181
      184 -> 246
      185 -> 117
      186 -> 134
      187 -> 200
      188 -> 225
      189 -> 99
      190 -> 22
      191 -> 213
      192 -> 164
      193 -> 53
      194 -> 57
      195 -> 68
      196 -> 96
      197 -> 253
      198 -> 79
      199 -> 122
      200 -> 166
      201 -> 207
      202 -> 33
      203 -> 224
      204 -> 23
      205 -> 95
      206 -> 56
      207 -> 152
      208 -> 87
      209 -> 169
      210 -> 158
      211 -> 36
      212 -> 61
      213 -> 1
      214 -> 197
      215 -> 92
      216 -> 148
      217 -> 136
      218 -> 29
      219 -> 124
      220 -> 244
      221 -> 11
      222 -> 250
      223 -> 74
      224 -> 205
      225 -> 156
      226 -> 201
      227 -> 137
      228 -> 131
      229 -> 216
      230 -> 67
      231 -> 8
      232 -> 157
      233 -> 102
      234 -> 231
      235 -> 80
      236 -> 195
      237 -> 42
      238 -> 203
      239 -> 236
      240 -> 209
      241 -> 143
      242 -> 196
      243 -> 107
      244 -> 245
      245 -> 183
      246 -> 5
      247 -> 161
      248 -> 84
      249 -> 93
      250 -> 228
      251 -> 115
      252 -> 165
      253 -> 243
      254 -> 220
      else -> 151
    }
    // key xor seed gives the starting keys, the low byte for even positions and the next byte for
    // odd ones, each reduced by offset and wrapped into 0 to 255; for example, a byte of 10 with
    // offset 163 gives 10 - 163 + 256 = 103.
    val mixed = key xor seed
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) oddKey += 256
    // After each use a key is rotated right by three within a byte and XORed with the character
    // just decoded, so every character depends on all earlier ones of the same parity.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Cached so later calls return the same interned instance without decoding again.
    decryptedStrings[index] = String(chars).intern()
  }
  return decryptedStrings[index]!!
}
