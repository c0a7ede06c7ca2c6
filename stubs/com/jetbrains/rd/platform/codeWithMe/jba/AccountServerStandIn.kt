// Stand-in for the account server behind the frontend: it signs the given user in and always refuses licence requests.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.jetbrains.rd.ide.model.JbaAgreementAcceptanceResult
import com.jetbrains.rd.ide.model.JbaAuthData
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.JbaLicenseListKind
import com.jetbrains.rd.ide.model.JbaLicenseListResult
import com.jetbrains.rd.ide.model.JbaLoginResult
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUser

class AccountServerStandIn(private val user: JbaUser, private val idToken: String) {
  /** Answers the frontend's side of [model]'s calls. */
  fun serve(model: JbaInfoModel) {
    val refused = JbaLicenseListResult(JbaLicenseListKind.Declined, emptyList(), "The licence server refuses every request")
    model.getServiceConfiguration.set { JbaServiceConfigurationModel("http://localhost/account") }
    model.performLogin.set {
      model.jbaAuthData.set(JbaAuthData(user, idToken))
      JbaLoginResult(user, null)
    }
    model.getAvailableLicenses.set { refused }
    model.issueTrialLicense.set { refused }
    model.recordAgreementAcceptance.set { JbaAgreementAcceptanceResult(true, null) }
  }
}
