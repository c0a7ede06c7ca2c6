/*
 * Checks that BackendJbaInfoModelHost takes its account data, login result and agreement records
 * from the frontend's jbaInfoModel, and that it answers licence requests with RequestDeclined on
 * its own. ClientFixture supplies the app session whose protocol carries the model, and its
 * lifetime is ended after each test.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.ui.JBAccountInfoService.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.codeWithMe.jba.AccountServerStandIn
import com.jetbrains.rdserver.ClientFixture
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class BackendJbaInfoModelHostTest {
  private val client = ClientFixture()
  private val frontend = client.app.protocol.jbaInfoModel
  private val host = BackendJbaInfoModelHost.getInstance(client.app)

  @AfterEach
  fun end() = client.lifetime.terminate()

  @Test
  fun `the frontend's account reaches the backend and licence requests are refused`() = runBlocking {
    // Serving the account alone leaves userData null; it is filled only once performLogin succeeds
    // below.
    AccountServerStandIn(JbaUser("7", "jdoe", "jd@x.org", "J. Doe"), "token").serve(frontend)
    assertNull(host.userData.value)
    val user = JBAData("7", "jdoe", "jd@x.org", "J. Doe")
    assertEquals(LoginResult.LoginSuccessful(user), host.performLogin(LoginMode.BROWSER, null))
    // A successful login sets both the user data and the id token served with the account.
    assertEquals(user to "token", host.userData.value to host.idToken.value)
    assertTrue(host.getAvailableLicenses("XX") is LicenseListResult.RequestDeclined)
    assertTrue(host.issueTrialLicense("XX", listOf("consent")) is LicenseListResult.RequestDeclined)

    var params: RecordAgreementAcceptanceParams? = null
    // The handler keeps the params the host sends and answers with a failure carrying "offline",
    // which the host maps to AgreementAcceptanceResult.Failure.
    frontend.recordAgreementAcceptance.set { params = it; JbaAgreementAcceptanceResult(false, "offline") }
    assertEquals(AgreementAcceptanceResult.Failure("offline"), host.recordAgreementAcceptance("XX", "eula", Version(1, 2)))
    // Version(1, 2) is sent to the frontend as the string "1.2".
    assertEquals(RecordAgreementAcceptanceParams("XX", "eula", "1.2"), params)

    // Clearing the frontend's auth data clears both the user data and the token on the host.
    frontend.jbaAuthData.set(null)
    assertEquals(null to null, host.userData.value to host.idToken.value)
  }

  @Test
  fun `no handler on the frontend fails, a null user gives no user data`() {
    // No handler is set for the service configuration call on the frontend, so the host's call
    // ends in IllegalStateException.
    assertThrows<IllegalStateException> { runBlocking { host.getServiceConfiguration() } }
    // Auth data with a null user but a token keeps the token and gives no user data.
    frontend.jbaAuthData.set(JbaAuthData(null, "token"))
    assertEquals(null to "token", host.userData.value to host.idToken.value)
  }
}
