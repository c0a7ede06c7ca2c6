/*
 * Checks whether a new forwarded port may be added next to the ports already in the list. The
 * check is chosen by the port's configuration kind. Global and per-client direct ports are checked
 * for range, for a clash with an existing backend port, and for a backend cycle. Per-client
 * reversed ports get the same three checks on the frontend side, and exposed ports get the range
 * check only. Each check returns null when the port passes, or the first PortForwardingResult
 * error it finds. Message text comes from decodeString, which reads the encodedStrings table and
 * caches each entry in decodedStrings.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.CyclicForwardingError
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.PortAlreadyForwarded
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.PortOutOfValidRange
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {
  // Per-position XOR mask used when unpacking the encoded string table.
  private val charMask = intArrayOf(21, 74, 107, 19, 95, 36, 111)

  // Seed lookup for decoding a single string, indexed by its first char.
  private val seedTable = intArrayOf(
    43, 75, 91, 193, 105, 189, 214, 90, 76, 9, 250, 51, 251, 93, 173, 232,
    175, 209, 166, 73, 254, 120, 227, 145, 143, 198, 230, 167, 77, 47, 208, 148,
    6, 155, 132, 3, 13, 119, 179, 153, 159, 226, 71, 223, 160, 17, 245, 243,
    228, 158, 31, 36, 104, 146, 253, 247, 24, 23, 188, 203, 98, 48, 53, 221,
    161, 207, 37, 33, 224, 186, 130, 123, 182, 195, 79, 137, 181, 134, 30, 40,
    29, 88, 52, 217, 41, 133, 174, 1, 102, 150, 197, 18, 4, 19, 199, 108,
    238, 125, 81, 172, 118, 200, 12, 255, 26, 191, 124, 82, 171, 100, 65, 241,
    165, 229, 121, 194, 212, 237, 192, 10, 184, 138, 16, 50, 32, 62, 210, 213,
    87, 14, 231, 136, 126, 183, 236, 164, 220, 114, 205, 113, 246, 28, 63, 21,
    56, 89, 222, 151, 111, 42, 252, 157, 249, 34, 248, 215, 59, 115, 242, 196,
    211, 140, 97, 70, 95, 44, 8, 240, 216, 117, 139, 156, 96, 178, 27, 66,
    94, 235, 176, 45, 68, 170, 22, 152, 168, 129, 39, 116, 187, 20, 218, 58,
    234, 0, 35, 57, 128, 110, 5, 11, 99, 144, 169, 147, 177, 84, 61, 69,
    185, 2, 103, 85, 80, 233, 112, 92, 106, 78, 86, 60, 163, 74, 202, 64,
    101, 127, 107, 49, 7, 204, 55, 239, 206, 154, 46, 25, 38, 201, 142, 72,
    244, 122, 131, 67, 180, 225, 162, 141, 54, 149, 219, 190, 109, 15, 83, 135
  )

  // Encoded string table, unpacked from length-prefixed chunks.
  private val encodedStrings: Array<String?> = arrayOfNulls<String>(8).also { table ->
    var count = 0
    // Each Triple holds the packed data, the length of its first segment and a per-chunk key.
    // After a segment is read, the char that follows it gives the length of the next segment.
    for ((data, firstLength, chunkKey) in listOf(Triple("", 5, 65), Triple("", 'C'.code, 110))) {
      // Starting at -1 lets the first increment land on 0. With a first length of 5, the first
      // segment is chars 0..4, index moves to 5, data[5] becomes the next length, and the next
      // segment starts at 6, which skips the length char.
      var index = -1
      var length = firstLength
      while (data.isNotEmpty()) {
        index++
        val chars = data.substring(index, index + length).toCharArray()
        for (j in chars.indices) {
          // The mask cycles every 7 positions, so position 8 is XORed with chunkKey xor
          // charMask[1].
          chars[j] = (chars[j].code xor (chunkKey xor charMask[j % 7])).toChar()
        }
        // count carries over between chunks, so segments from both chunks fill consecutive slots
        // of the 8-entry table.
        table[count++] = String(chars).intern()
        index += length
        if (index >= data.length) break
        length = data[index].code
      }
    }
  }

  /**
   * Filled lazily by decodeString, one slot per encodedStrings entry, so each entry is decoded at
   * most once.
   */
  private val decodedStrings = arrayOfNulls<String>(8)

  private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

  /**
   * The order of the branches matters because the first matching predicate wins. A configuration
   * that matches none of them throws IllegalStateException through error() instead of returning a
   * result.
   */
  fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
    val config = port.configuration
    val error = when {
      isGlobalForwardedPort(config) || isPerClientDirectForwardedPort(config) -> validateDirectPort(ports, port)
      isPerClientReversedForwardedPort(config) -> validateReversePort(ports, port)
      isExposedPort(config) -> validateExposedPort(port)
      else -> error(decodeString(1615104752, -1615119574, 24123216175026L.toInt()) + config::class.simpleName)
    }
    // The guard skips building the message string when debug logging is off.
    if (logger.isDebugEnabled) logger.debug(decodeString(1615104751, 1615125986, 24123216175026L.toInt()) + error, null)
    return error
  }

  fun validatePortInRange(portNumber: Int): PortForwardingResult? {
    val validPortsRange = PortForwardingConfiguration.validPortsRange

    // The returned result carries both the rejected number and the allowed range, for reporting.
    if (portNumber !in validPortsRange) {
      return PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
    }
    return null
  }

  private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    // require throws IllegalArgumentException when this is called with the wrong configuration
    // kind. Its message lambda runs only on that failure.
    require(isGlobalForwardedPort(forwardedPort.configuration) || isPerClientDirectForwardedPort(forwardedPort.configuration)) {
      decodeString(259615343, -259608520, 126207354404651L.toInt()) + forwardedPort.configuration::class.java.simpleName
    }
    val targetPortNumber = forwardedPort.targetPortNumber
    val validationPortResult = validatePortInRange(targetPortNumber)
    if (validationPortResult != null) return validationPortResult

    // The ForwardedPortsFilter extensions are brought into scope with with(). Any existing
    // backend-forwarded port on the same target number blocks the new one.
    val existingPorts = with(ForwardedPortsFilter) { ports.filterBackendForwardedPorts(targetPortNumber) }
    if (existingPorts.isNotEmpty())
      return PortAlreadyForwarded(targetPortNumber)

    // The cycle test runs last, so a port that is both duplicate and cyclic reports
    // PortAlreadyForwarded.
    if (isBackendCyclicForwarding(ports, targetPortNumber)) return CyclicForwardingError(targetPortNumber)
    return null
  }

  /**
   * Mirrors validateDirectPort but uses the frontend filter and the frontend cycle test.
   */
  private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
    require(isPerClientReversedForwardedPort(forwardedPort.configuration)) {
      decodeString(-1269123116, -1269125702, 17155368493713L.toInt()) + forwardedPort.configuration::class.java.simpleName
    }
    val targetPortNumber = forwardedPort.targetPortNumber
    val validationPortResult = validatePortInRange(targetPortNumber)
    if (validationPortResult != null) return validationPortResult

    val existingPorts = with(ForwardedPortsFilter) { ports.filterFrontendForwardedPorts(targetPortNumber) }
    if (existingPorts.isNotEmpty())
      return PortAlreadyForwarded(targetPortNumber)

    if (isFrontendCyclicForwarding(ports, targetPortNumber)) return CyclicForwardingError(targetPortNumber)
    return null
  }

  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    require(isExposedPort(forwardedPort.configuration)) {
      decodeString(1900408578, -1900412180, 41002152393284L.toInt()) + forwardedPort.configuration::class.simpleName
    }
    // Exposed ports are not compared with the list, so only the range can reject them.
    return validatePortInRange(forwardedPort.targetPortNumber)
  }

  private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    return isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)
  }

  /**
   * Collects DIRECT ports selected by target number and REVERSED ports selected by counterpart
   * number, then reports a cycle if any pair of them matches in isPortsCauseCyclicForwarding.
   */
  private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directDirectionFrontendPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, portNumber) }
    // Returning early on an empty side skips the second filter pass, since no pair can exist.
    if (directDirectionFrontendPorts.isEmpty()) return false
    val reverseDirectionFrontendPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, portNumber) }
    if (reverseDirectionFrontendPorts.isEmpty()) return false

    return directDirectionFrontendPorts.any { directPort ->
      reverseDirectionFrontendPorts.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * Uses the same pairing as the backend test with the filters swapped: DIRECT ports by
   * counterpart number and REVERSED ports by target number.
   */
  private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
    val directDirectionFrontendPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, portNumber) }
    if (directDirectionFrontendPorts.isEmpty()) return false
    val reverseDirectionFrontendPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, portNumber) }
    if (reverseDirectionFrontendPorts.isEmpty()) return false

    return directDirectionFrontendPorts.any { directPort ->
      reverseDirectionFrontendPorts.any { reversePort ->
        isPortsCauseCyclicForwarding(directPort, reversePort)
      }
    }
  }

  /**
   * A pair counts only when both numbers agree. Direct 8080→9090 with reversed 8080→9090 gives
   * true, but a reversed counterpart of 9091 gives false.
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
    return directPort.targetPortNumber == reversePort.targetPortNumber && directPort.counterpartPortNumber == reversePort.counterpartPortNumber
  }

  // Decodes an entry of the string table once and caches it.
  private fun decodeString(slotKey: Int, streamKey: Int, methodKey: Int): String {
    // The keys, the constant and a 16-bit mask pick the slot. The result must fall in 0..7 to
    // index the tables.
    val slot = (slotKey xor methodKey xor 0xffff9540.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded char picks the seed, so the seed differs between
      // entries.
      val seed = seedTable[chars[0].code and 0xff]
      val mixed = streamKey xor methodKey
      // The low byte and the second byte of mixed each give a starting key, minus the seed and
      // wrapped into 0..255. For example, a low byte of 10 with seed 43 gives -33 + 256 = 223.
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate running keys. Each key is rotated right by 3 within a
      // byte and XORed with the char just decoded, so the chars must be decoded left to right. For
      // example, a key of 1 becomes 32 before that XOR.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The decoded text is interned and stored, so later calls with the same slot return it
      // directly.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
