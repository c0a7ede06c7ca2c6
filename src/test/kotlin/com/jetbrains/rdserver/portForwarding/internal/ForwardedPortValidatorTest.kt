/*
 * Tests validatePort and ForwardedPortsFilter.filterPortsByDirection. validatePort returns null
 * for a usable port, or otherwise a PortForwardingResult that names the problem. The taken list
 * holds a Global forward 8080→18080 and a reversed per-client forward 3000→4000, and each check
 * below pits one request against them.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.*
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.*
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType.*
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.*
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator.validatePort
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ForwardedPortValidatorTest {
  private val direct = PerClient(DIRECT)
  private val reversed = PerClient(REVERSED)
  private val taken = listOf(ForwardedPort(Global, 8080, 18080), ForwardedPort(reversed, 3000, 4000))

  @Test
  fun `a free port may be forwarded`() {
    assertNull(validatePort(taken, ForwardedPort(direct, 9090, 19090)))
  }

  @Test
  fun `range ends, clashes and direction filters`() {
    // The valid range is 1..65535 inclusive: 0 and 65536 are reported with that range, while 1 and
    // 65535 pass on the next lines.
    assertEquals(PortOutOfValidRange(0, 1..65535), validatePort(taken, ForwardedPort(direct, 0, 1)))
    assertEquals(PortOutOfValidRange(65536, 1..65535), validatePort(taken, ForwardedPort(Exposed, 65536, 1)))
    assertNull(validatePort(taken, ForwardedPort(Exposed, 1, 1)) ?: validatePort(taken, ForwardedPort(direct, 65535, 1)))
    // A direct request on 4000 clashes with the reversed forward's second port, 4000.
    assertEquals(PortAlreadyForwarded(4000), validatePort(taken, ForwardedPort(direct, 4000, 5000)))
    // Two reversed forwards clash on the same first port, 3000.
    assertEquals(PortAlreadyForwarded(3000), validatePort(taken, ForwardedPort(reversed, 3000, 5000)))
    // A reversed request on 18080 clashes with the Global forward's second port.
    assertEquals(PortAlreadyForwarded(18080), validatePort(taken, ForwardedPort(reversed, 18080, 5000)))
    // Which port a request is checked against depends on direction: reversed 8080 and direct 3000
    // both pass.
    assertNull(validatePort(taken, ForwardedPort(reversed, 8080, 5000)) ?: validatePort(taken, ForwardedPort(direct, 3000, 5000)))
    // An Exposed forward on 8080 passes despite the Global forward from 8080.
    assertNull(validatePort(taken, ForwardedPort(Exposed, 8080, 8080)))
    val perClient = ForwardedPort(direct, 1, 2)
    val all = taken + perClient + ForwardedPort(Exposed, 5, 5)
    with(ForwardedPortsFilter) {
      // Global ports are included in the DIRECT list, while the Exposed port appears in neither
      // list.
      assertEquals(listOf(taken[0], perClient), all.filterPortsByDirection(DIRECT))
      assertEquals(listOf(taken[1]), all.filterPortsByDirection(REVERSED))
    }
  }
}
