/*
 * Collects the client wires that arrive for one connecting client, asks the connection manager
 * once for a decision, and turns that shared decision into an AcceptanceResult for each attached
 * wire. attachWire stores each wire in pendingWires, makes the first wire with a confirmed token
 * the activeWire, and hands stateFuture to the manager. When stateFuture completes, the init
 * handler completes resultFuture with the chosen wire and state, and every future returned by
 * attachWire maps that result through invokeDecision. Afterwards the chosen wire's status is
 * watched; when it leaves connected or connecting, the lifetime ends and the acceptor is removed
 * from the manager.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.application
import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.connection.AcceptanceResult
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectedStatus
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectingStatus
import com.jetbrains.rd.platform.codeWithMe.connection.WireStatus
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.session.ConnectionManager
import com.jetbrains.rdserver.session.ConnectionParams
import java.time.Duration
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor's params give clientName and clientId, while each attachWire call passes its own
 * params and token for the confirmation request.
 */
class WireAcceptor(val connectionManager: ConnectionManager,
                   val params: ConnectionParams,
                   private val secure: Boolean) {
  val clientName: String = params.clientName()
  val clientId: String = params.clientId()
  /**
   * Ended by terminate(), by advisePropertyFlow when the result has no wire, or by a status
   * change; ending it runs onTerminated and drops the status subscription.
   */
  private val lifetime = LifetimeDefinition()

  /**
   * Completed by the connection manager, which receives this future in requestConfirmation, with
   * the decision for this client.
   */
  private val stateFuture = CompletableFuture<ConnectionState>()
  /**
   * Holds the chosen wire (null for a rejection or the guest limit) and the state;
   * completeWithState checks isDone so only the first completion counts.
   */
  private val resultFuture = CompletableFuture<Pair<ClientWire?, ConnectionState>>()

  /**
   * Kept in arrival order so that first() falls back to the earliest wire.
   */
  private val pendingWires = ArrayList<ClientWire>()
  /**
   * Makes sure the manager is asked only once, however many wires attach.
   */
  private val confirmationRequested = AtomicBoolean()
  /**
   * Set by attachWire to the first wire whose token is confirmed; later confirmed wires do not
   * replace it.
   */
  private var activeWire: ClientWire? = null
  init {
    stateFuture.thenAccept { state ->
      when (state) {
        // A null wire makes invokeDecision hand this state to every attached wire.
        ConnectionState.CONNECTION_REJECTED, ConnectionState.GUEST_LIMIT_REACHED -> resultFuture.complete(null to state)
        // Without an active wire, wait two seconds before falling back to the first pending wire
        else -> if (activeWire == null) {
          // If a confirmed wire attaches during the delay, attachWire completes the result itself,
          // and this delayed call then returns early on isDone.
          delayFuture(Duration.ofSeconds(2)).thenAccept { completeWithState(state!!) }
        }
        else {
          completeWithState(state!!)
        }
      }
    }
    // Registered in init so the callback is in place before any termination path can run.
    lifetime.onTermination(::onTerminated)
    // Runs once the decision exists, to tie the lifetime to the chosen wire's status.
    resultFuture.handle { result, error -> advisePropertyFlow(result, error) }
  }

  fun terminate() {
    lifetime.terminate()
  }

  /**
   * Picks activeWire, else the earliest pending wire; for example, with unconfirmed wires A then B
   * and state ACCEPTED, A is chosen after the two-second wait.
   */
  private fun completeWithState(state: ConnectionState) {
    if (resultFuture.isDone) return
    val wire = activeWire ?: pendingWires.first()
    logger.debug { decodeString(-1409251013, 1409225655, 1409246489) + wire.id() + decodeString(-1409251014, -1409236930, 1409246489) + clientName }
    resultFuture.complete(wire to state)
  }

  /**
   * Only the first caller flips the flag, so the params and token of later wires are not sent to
   * the manager.
   */
  private fun requestConfirmation(params: ConnectionParams, token: ConnectionToken?) {
    if (confirmationRequested.compareAndSet(false, true)) {
      connectionManager.askForConfirmationIfNeeded(clientName, params, token, stateFuture)
    }
  }

  private fun isConfirmed(wire: ClientWire): Boolean {
    // A wire without connection info or without a token counts as unconfirmed.
    val token = wire.connectionInfo()?.token() ?: return false
    return token.isConfirmed()
  }


  /**
   * Returns this wire's own view of the shared decision; it completes only when resultFuture does.
   */
  fun attachWire(wire: ClientWire, params: ConnectionParams, token: ConnectionToken?): CompletableFuture<AcceptanceResult> {
    if (isConfirmed(wire)) {
      if (activeWire == null) {
        logger.debug { decodeString(-55651393, 55662760, 55656345) + wire.id() + decodeString(-55651394, -55641141, 55656345) }
        activeWire = wire
        // The decision may already be known, for example during the two-second wait, so the result
        // is completed at once with this confirmed wire.
        if (stateFuture.isDone) {
          logger.debug { decodeString(-55651407, -55648059, 55656345) + stateFuture.get() }
          completeWithState(stateFuture.get())
        }
      }
    }

    synchronized(pendingWires) {
      pendingWires.add(wire)
    }

    logger.debug { decodeString(-55651405, -55650188, 55656345) + wire.id() + decodeString(-55651406, -55653715, 55656345) + clientName }
    requestConfirmation(params, token)
    // Each call adds its own stage on resultFuture, so every attached wire gets a result judged
    // against itself.
    return resultFuture.handle { result, error -> invokeDecision(wire, result, error) }
  }

  private fun onTerminated() {
    logger.debug { decodeString(-586303644, -586303501, 586308426) + clientName + decodeString(-586303643, -586295716, 586308426) }
    // Removal is posted to the application thread instead of running on the thread that ended the
    // lifetime.
    application.invokeLater {
      connectionManager.removeAcceptor(this)
    }
  }

  private fun onConnectionState(status: WireStatus) {
    when (status) {
      // Connected and connecting are the only statuses that keep the acceptor alive; any other
      // status ends the lifetime.
      ConnectedStatus, ConnectingStatus -> {}
      else -> lifetime.terminate()
    }
  }

  private fun advisePropertyFlow(result: Pair<ClientWire?, ConnectionState>, error: Throwable?) {
    val (wire, _) = result
    val flow = wire?.statusProperty()
    // A result without a wire has no status to watch, so the acceptor ends at once.
    if (flow == null) {
      lifetime.terminate()
      return
    }
    // Bound to the lifetime, so the subscription is removed when the acceptor terminates.
    flow.advise(lifetime.lifetime) { onConnectionState(it) }
  }

  /**
   * With wires A and B and result (A, ACCEPTED), A gets ACCEPTED and B gets DECLINED; with (null,
   * CONNECTION_REJECTED), both get USER_DECLINED.
   */
  private fun invokeDecision(attachedWire: ClientWire, result: Pair<ClientWire?, ConnectionState>, error: Throwable?): AcceptanceResult {
    val (wire, state) = result
    logger.debug {
      decodeString(763417395, -763417179, -763412734) + attachedWire.id() + decodeString(763417392, -763425179, -763412734) + wire?.id() + decodeString(763417393, 763409310, -763412734) + state
    }
    // A result completed without a wire applies to every attached wire
    val appliesToWire = wire === attachedWire || wire == null
    logger.debug { decodeString(763417398, 763427143, -763412734) + appliesToWire }
    if (!appliesToWire) return AcceptanceResult.DECLINED
    // Covers every ConnectionState constant, so a new constant needs a branch here.
    return when (state) {
      ConnectionState.CONNECTION_REJECTED -> AcceptanceResult.USER_DECLINED
      ConnectionState.GUEST_LIMIT_REACHED -> AcceptanceResult.GUEST_LIMIT_REACHED
      ConnectionState.ACCEPTED -> AcceptanceResult.ACCEPTED
      ConnectionState.PASSWORD_REQUIRED -> AcceptanceResult.PASSWORD_REQUIRED
    }
  }

  companion object {
    // Log messages are stored encoded and decoded on first use
    private val encodedStrings: Array<String?> = arrayOfNulls(22)
    /**
     * Cache at the same index as encodedStrings, filled by decodeString on first request.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(22)

    init {
      val count = unpackStrings("", 17, 26, 0)
      // The second call starts at the index where the first stopped, so the table fills without
      // gaps.
      unpackStrings("", 36, 65, count)
    }

    private val logger: Logger = Logger.getInstance(WireAcceptor::class.java)

    // Splits a blob of length-prefixed chunks into the string table
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (blob.isNotEmpty()) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (k in chars.indices) {
          val mask = when (k % 7) {
            0 -> 55
            1 -> 86
            2 -> 109
            3 -> 45
            4 -> 78
            5 -> 83
            else -> 29
          }
          chars[k] = (chars[k].code xor (key xor mask)).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) return count
        // A chunk's length is stored as the code of a single char.
        length = blob[position].code
        position++
      }
      return count
    }

    /**
     * The index is id XOR key XOR a fixed constant, cut to 16 bits; the entry is decoded once and
     * cached, so later calls are lookups.
     */
    private fun decodeString(id: Int, salt: Int, key: Int): String {
      val index = (id xor key xor 0xffffec20.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first char's low byte goes through substitute, and the result is subtracted from
        // both running bytes.
        val shift = substitute(chars[0].code and 0xff)
        val mixed = salt xor key
        var even = (mixed and 0xff) - shift
        // Wraps the difference back into 0..255; for example, 10 minus 200 gives -190, which
        // becomes 66.
        if (even < 0) even += 256
        // The odd-position byte comes from the second-lowest byte of salt XOR key, while the
        // even-position byte comes from the lowest.
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) odd += 256
        for (k in chars.indices) {
          if (k % 2 == 0) {
            chars[k] = (chars[k].code xor even).toChar()
            // Rotates the running byte right by three bits within eight bits, then mixes in the
            // char just decoded, so each position depends on everything before it.
            even = (((even ushr 3) or (even shl 5)) xor chars[k].code) and 0xff
          }
          else {
            chars[k] = (chars[k].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[k].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Table lookup of one byte value to another; the caller masks its input to 0..255, and values
     * beyond the listed cases give the else branch.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 7
      1 -> 54
      2 -> 250
      3 -> 11
      4 -> 86
      5 -> 237
      6 -> 101
      7 -> 57
      8 -> 77
      9 -> 219
      10 -> 89
      11 -> 118
      12 -> 164
      13 -> 156
      14 -> 243
      15 -> 191
      16 -> 103
      17 -> 56
      18 -> 136
      19 -> 153
      20 -> 221
      21 -> 38
      22 -> 185
      23 -> 28
      24 -> 107
      25 -> 200
      26 -> 78
      27 -> 154
      28 -> 209
      29 -> 131
      30 -> 223
      31 -> 181
      32 -> 18
      33 -> 207
      34 -> 145
      35 -> 51
      36 -> 135
      37 -> 23
      38 -> 117
      39 -> 42
      40 -> 231
      41 -> 75
      42 -> 63
      43 -> 32
      44 -> 67
      45 -> 24
      46 -> 68
      47 -> 196
      48 -> 233
      49 -> 228
      50 -> 55
      51 -> 45
      52 -> 230
      53 -> 210
      54 -> 144
      55 -> 93
      56 -> 16
      57 -> 5
      58 -> 204
      59 -> 37
      60 -> 171
      61 -> 155
      62 -> 236
      63 -> 110
      64 -> 40
      65 -> 197
      66 -> 47
      67 -> 160
      68 -> 102
      69 -> 50
      70 -> 189
      71 -> 175
      72 -> 6
      73 -> 98
      74 -> 151
      75 -> 105
      76 -> 184
      77 -> 9
      78 -> 254
      79 -> 249
      80 -> 158
      81 -> 183
      82 -> 108
      83 -> 143
      84 -> 100
      85 -> 124
      86 -> 76
      87 -> 141
      88 -> 227
      89 -> 87
      90 -> 119
      91 -> 30
      92 -> 253
      93 -> 149
      94 -> 140
      95 -> 180
      96 -> 163
      97 -> 43
      98 -> 241
      99 -> 234
      100 -> 169
      101 -> 62
      102 -> 179
      103 -> 29
      104 -> 208
      105 -> 165
      106 -> 95
      107 -> 188
      108 -> 146
      109 -> 168
      110 -> 21
      111 -> 226
      112 -> 205
      113 -> 109
      114 -> 178
      115 -> 224
      116 -> 147
      117 -> 52
      118 -> 244
      119 -> 129
      120 -> 60
      121 -> 150
      122 -> 17
      123 -> 65
      124 -> 217
      125 -> 96
      126 -> 85
      127 -> 116
      128 -> 61
      129 -> 130
      130 -> 252
      131 -> 34
      132 -> 173
      133 -> 235
      134 -> 12
      135 -> 106
      136 -> 148
      137 -> 248
      138 -> 246
      139 -> 245
      140 -> 222
      141 -> 190
      142 -> 1
      143 -> 161
      144 -> 104
      145 -> 88
      146 -> 177
      147 -> 206
      148 -> 232
      149 -> 91
      150 -> 15
      151 -> 115
      152 -> 138
      153 -> 134
      154 -> 64
      155 -> 247
      156 -> 170
      157 -> 49
      158 -> 27
      159 -> 3
      160 -> 187
      161 -> 162
      162 -> 8
      163 -> 126
      164 -> 211
      165 -> 94
      166 -> 216
      167 -> 198
      168 -> 172
      169 -> 166
      170 -> 152
      171 -> 192
      172 -> 81
      173 -> 97
      174 -> 2
      175 -> 69
      176 -> 19
      177 -> 127
      178 -> 174
      179 -> 83
      180 -> 41
      181 -> 132
      182 -> 202
      183 -> 186
      184 -> 59
      185 -> 125
      186 -> 128
      187 -> 203
      188 -> 133
      189 -> 122
      190 -> 242
      191 -> 111
      192 -> 39
      193 -> 71
      194 -> 84
      195 -> 44
      196 -> 14
      197 -> 220
      198 -> 80
      199 -> 35
      200 -> 218
      201 -> 251
      202 -> 238
      203 -> 74
      204 -> 70
      205 -> 72
      206 -> 114
      207 -> 159
      208 -> 201
      209 -> 4
      210 -> 0
      211 -> 225
      212 -> 195
      213 -> 79
      214 -> 33
      215 -> 48
      216 -> 13
      217 -> 25
      218 -> 112
      219 -> 113
      220 -> 46
      221 -> 20
      222 -> 26
      223 -> 212
      224 -> 99
      225 -> 215
      226 -> 240
      227 -> 31
      228 -> 255
      229 -> 213
      230 -> 10
      231 -> 22
      232 -> 142
      233 -> 167
      234 -> 229
      235 -> 214
      236 -> 66
      237 -> 92
      238 -> 199
      239 -> 176
      240 -> 90
      241 -> 121
      242 -> 58
      243 -> 36
      244 -> 239
      245 -> 193
      246 -> 82
      247 -> 182
      248 -> 194
      249 -> 123
      250 -> 139
      251 -> 157
      252 -> 53
      253 -> 137
      254 -> 73
      else -> 120
    }
  }
}
