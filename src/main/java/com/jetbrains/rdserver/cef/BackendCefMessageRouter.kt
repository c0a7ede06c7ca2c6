/*
 * Routes browser queries that arrive as RdCefQuery model objects to registered
 * CefMessageRouterHandler instances on the backend and returns an RdCefQueryResponse, instead of
 * using JavaScript calls. handleQuery offers a query to each handler in list order; the first
 * handler whose onQuery returns true gets a fresh CompletableCefQueryCallback, which is recorded
 * in pendingQueries while the coroutine suspends on await. removeHandler and cancelPending cancel
 * those recorded callbacks, and handleQuery's finally block removes each entry on every exit path.
 * Handlers must be added before a query arrives to be offered it. Log text and cancel reasons come
 * from decodeString, which decodes entries of a companion table on first use and caches them.
 */
package com.jetbrains.rdserver.cef

import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler

/**
 * A simplified version of [org.cef.browser.CefMessageRouter]. Does not use JavaScript calls to communicate with backend side.
 */
internal class BackendCefMessageRouter(config: CefMessageRouterConfig?) : CefMessageRouter(config) {
    /**
     * Consulted front to back by handleQuery; index 0 wins ties. CopyOnWriteArrayList iterates
     * over a snapshot, so adding or removing handlers during a running query does not disturb the
     * loop.
     */
    private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
    /**
     * Callbacks still awaiting completion, grouped by the handler that accepted them. MultiMap is
     * accessed only inside synchronized(pendingQueries) blocks, because handleQuery, removeHandler
     * and cancelPending can run concurrently.
     */
    private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

    /**
     * Empty body: disposing leaves the handler list and pending callbacks untouched.
     */
    override fun dispose() {}

    /**
     * With first = true the handler is consulted before all earlier ones. Duplicates are accepted,
     * and the result is always true.
     */
    override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
        if (first) {
            handlers.add(0, handler)
        } else {
            handlers.add(handler)
        }
        return true
    }

    override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
        // remove drops only the first occurrence, so a handler added twice stays registered once
        // and this still returns true.
        val removed = handlers.remove(handler)
        if (!removed) return false

        synchronized(pendingQueries) {
            // Only the callbacks are cancelled here; their map entries are removed later by the
            // finally block in handleQuery.
            for (callback in pendingQueries[handler]) {
                callback.cancel(decodeString(-2040267030, -2040274050, 94594400021173L.toInt()))
            }
        }

        return removed
    }

    /**
     * A null browser or null handler acts as a wildcard. For example, cancelPending(null, h)
     * cancels every pending callback of h across all browsers, and cancelPending(null, null)
     * cancels everything.
     */
    override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
        synchronized(pendingQueries) {
            for (entry in pendingQueries.entrySet()) {
                if (handler == null || handler == entry.key) {
                    for (callback in entry.value) {
                        if (browser == null || browser == callback.browser) {
                            callback.cancel(decodeString(1714924063, 1714932884, 11590401801797L.toInt()))
                        }
                    }
                }
            }
        }
    }

    /**
     * Suspends until the accepting handler completes its callback. Trace with handlers [A, B]:
     * A.onQuery returns false, so its callback is discarded; B returns true, so B's callback is
     * awaited and no later handler is tried.
     */
    suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
        log(browser, query) {
            decodeString(-126836249, -126822364, 81733354468784L.toInt()) + query.persistent +
            decodeString(-126836256, -126830360, 81733354468784L.toInt()) + query.request
        }
        // Converted once and reused for both onQuery and onQueryCanceled, so the handler sees the
        // same frame object in both calls.
        val frame = query.frame.fromModel()

        for (handler in handlers) {
            val callback = CompletableCefQueryCallback(browser)
            if (handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
                log(browser, query) { decodeString(-433632067, 433645209, 68874529200364L.toInt()) + handler }

                // Registered before await so that removeHandler or cancelPending can reach the
                // callback while this coroutine is suspended.
                synchronized(pendingQueries) {
                    pendingQueries.putValue(handler, callback)
                }

                val response = try {
                    callback.await()
                }
                catch (ex: CancellationException) {
                    // Coroutine cancellation: the handler is told the query was cancelled, then
                    // the exception is rethrown so the caller's cancellation keeps propagating.
                    handler.onQueryCanceled(browser, frame, query.queryId)

                    log(browser, query) { decodeString(503923190, -503910251, 48425252345252L.toInt()) }
                    throw ex
                }
                catch (ex: OurCancellationException) {
                    // Unlike coroutine cancellation, this case is not rethrown; it becomes a
                    // failure response with code -1 carrying the exception message.
                    handler.onQueryCanceled(browser, frame, query.queryId)

                    log(browser, query) { decodeString(-1350831494, -1350857903, 103153580402217L.toInt()) + ex.message }
                    return RdCefQueryFailure(-1, ex.message)
                }
                finally {
                    // Runs on success, on both cancellation kinds and on any other exception, so
                    // no callback outlives its query. remove(handler, callback) drops only this
                    // callback and keeps the handler's other pending ones.
                    synchronized(pendingQueries) {
                        pendingQueries.remove(handler, callback)
                    }
                }

                log(browser, query) { decodeString(579500167, 579501329, 113511111191755L.toInt()) + response }
                return response
            }
        }

        // Reached when the handler list is empty or every handler returned false; the failure has
        // code -1 and a null message.
        log(browser, query) { decodeString(-1637817258, 1637823631, 40640618393627L.toInt()) }
        return RdCefQueryFailure(-1, null)
    }

    private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
        // messageProvider is invoked only when debug logging is on, so message building and its
        // decodeString calls are skipped otherwise.
        if (LOG.isDebugEnabled) {
            LOG.debug(
                decodeString(1553607788, -1553604088, 960519059512L.toInt()) + browser.identifier +
                decodeString(1553607789, 1553607117, 960519059512L.toInt()) + query.queryId +
                decodeString(1553607790, -1553598555, 960519059512L.toInt()) + messageProvider()
            )
        }
    }

    companion object {
        // Encoded string table; entries are decoded lazily by decodeString and cached in decodedStrings.
        private val encodedStrings: Array<String?>
        /**
         * Cache parallel to encodedStrings: a slot stays null until decodeString first decodes it.
         */
        private val decodedStrings: Array<String?>

        /**
         * Splits packed data into chunks. The first chunk's length is preset, and each later
         * chunk's length is the character stored just after the previous chunk. Trace: index goes
         * from -1 to 0, chunk [0, 7) is read, and index becomes 7. data[7] gives the next length
         * L, then index becomes 8 and chunk [8, 8 + L) is read.
         */
        init {
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 7
            var index = -1
            var secondPass = false
            while (data.isNotEmpty()) {
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                var position = 0
                do {
                    val mask = when (position % 7) {
                        0 -> 126
                        1 -> 115
                        2 -> 93
                        3 -> 127
                        4 -> 33
                        5 -> 96
                        else -> 22
                    }
                    // Each character is XORed with a key that depends only on its position modulo
                    // 7 within the chunk.
                    chars[position] = (chars[position].code xor (54 xor mask)).toChar()
                    position++
                } while (position < chars.size)
                strings[count++] = String(chars).intern()
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                // After the first part is used up, the loop switches once to the second part with
                // first chunk length 17; after that part, it stops.
                if (secondPass) break
                // the table is stored in two parts, the second one uses a different first chunk length
                secondPass = true
                data = ""
                dataLength = data.length
                chunkLength = 17
                index = -1
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(18)
        }

        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The three arguments are XORed with a fixed constant and cut to 16 bits to pick the
            // table slot.
            val slot = (index xor key xor 0xffff945c.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The low byte of the first encoded character selects a shift from this fixed
                // table.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 111; 1 -> 180; 2 -> 177; 3 -> 200; 4 -> 14; 5 -> 228; 6 -> 201; 7 -> 122
                    8 -> 232; 9 -> 46; 10 -> 237; 11 -> 138; 12 -> 248; 13 -> 42; 14 -> 129; 15 -> 235
                    16 -> 83; 17 -> 130; 18 -> 98; 19 -> 233; 20 -> 34; 21 -> 61; 22 -> 254; 23 -> 193
                    24 -> 112; 25 -> 174; 26 -> 225; 27 -> 85; 28 -> 152; 29 -> 79; 30 -> 162; 31 -> 205
                    32 -> 220; 33 -> 146; 34 -> 40; 35 -> 181; 36 -> 3; 37 -> 28; 38 -> 105; 39 -> 223
                    40 -> 144; 41 -> 179; 42 -> 82; 43 -> 7; 44 -> 57; 45 -> 212; 46 -> 166; 47 -> 26
                    48 -> 149; 49 -> 127; 50 -> 93; 51 -> 145; 52 -> 47; 53 -> 43; 54 -> 10; 55 -> 78
                    56 -> 70; 57 -> 251; 58 -> 134; 59 -> 231; 60 -> 95; 61 -> 184; 62 -> 148; 63 -> 199
                    64 -> 210; 65 -> 214; 66 -> 143; 67 -> 53; 68 -> 109; 69 -> 165; 70 -> 19; 71 -> 238
                    72 -> 92; 73 -> 240; 74 -> 59; 75 -> 155; 76 -> 50; 77 -> 211; 78 -> 229; 79 -> 119
                    80 -> 247; 81 -> 106; 82 -> 86; 83 -> 244; 84 -> 241; 85 -> 150; 86 -> 94; 87 -> 22
                    88 -> 246; 89 -> 29; 90 -> 30; 91 -> 123; 92 -> 24; 93 -> 99; 94 -> 76; 95 -> 121
                    96 -> 176; 97 -> 2; 98 -> 120; 99 -> 140; 100 -> 139; 101 -> 218; 102 -> 6; 103 -> 168
                    104 -> 118; 105 -> 113; 106 -> 222; 107 -> 18; 108 -> 161; 109 -> 84; 110 -> 133; 111 -> 167
                    112 -> 56; 113 -> 71; 114 -> 25; 115 -> 185; 116 -> 44; 117 -> 224; 118 -> 234; 119 -> 23
                    120 -> 73; 121 -> 39; 122 -> 194; 123 -> 107; 124 -> 190; 125 -> 21; 126 -> 97; 127 -> 77
                    128 -> 182; 129 -> 245; 130 -> 219; 131 -> 58; 132 -> 80; 133 -> 158; 134 -> 45; 135 -> 191
                    136 -> 54; 137 -> 125; 138 -> 36; 139 -> 1; 140 -> 249; 141 -> 156; 142 -> 236; 143 -> 63
                    144 -> 13; 145 -> 108; 146 -> 203; 147 -> 160; 148 -> 135; 149 -> 33; 150 -> 87; 151 -> 66
                    152 -> 136; 153 -> 163; 154 -> 151; 155 -> 253; 156 -> 217; 157 -> 178; 158 -> 114; 159 -> 170
                    160 -> 226; 161 -> 230; 162 -> 52; 163 -> 62; 164 -> 104; 165 -> 216; 166 -> 153; 167 -> 132
                    168 -> 116; 169 -> 188; 170 -> 137; 171 -> 41; 172 -> 27; 173 -> 8; 174 -> 173; 175 -> 252
                    176 -> 227; 177 -> 186; 178 -> 12; 179 -> 110; 180 -> 69; 181 -> 55; 182 -> 48; 183 -> 90
                    184 -> 207; 185 -> 11; 186 -> 128; 187 -> 31; 188 -> 72; 189 -> 209; 190 -> 196; 191 -> 255
                    192 -> 35; 193 -> 117; 194 -> 103; 195 -> 100; 196 -> 198; 197 -> 91; 198 -> 15; 199 -> 164
                    200 -> 74; 201 -> 250; 202 -> 215; 203 -> 154; 204 -> 242; 205 -> 187; 206 -> 20; 207 -> 17
                    208 -> 64; 209 -> 208; 210 -> 37; 211 -> 0; 212 -> 75; 213 -> 9; 214 -> 171; 215 -> 68
                    216 -> 204; 217 -> 101; 218 -> 157; 219 -> 197; 220 -> 67; 221 -> 88; 222 -> 142; 223 -> 172
                    224 -> 195; 225 -> 38; 226 -> 49; 227 -> 239; 228 -> 169; 229 -> 115; 230 -> 159; 231 -> 147
                    232 -> 65; 233 -> 51; 234 -> 16; 235 -> 5; 236 -> 102; 237 -> 126; 238 -> 141; 239 -> 60
                    240 -> 189; 241 -> 32; 242 -> 4; 243 -> 89; 244 -> 183; 245 -> 175; 246 -> 206; 247 -> 124
                    248 -> 213; 249 -> 202; 250 -> 131; 251 -> 243; 252 -> 81; 253 -> 96; 254 -> 192
                    else -> 221
                }
                val mixed = seed xor key
                // Two 8-bit starting keys come from seed xor key: the low byte drives even
                // positions and the next byte drives odd positions. Each has the shift subtracted,
                // wrapping into 0..255. For example, a low byte of 10 with shift 20 gives -10,
                // which becomes 246.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each character, its key is rotated right by 3 within 8 bits and
                        // XORed with the decoded character. Each output therefore depends on all
                        // earlier characters of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and cached, so later calls with the same slot return the stored string
                // without decoding again.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
