// Stand-in for the protocol's account model (generated style): the frontend's account data and its account calls.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.Property

data class JbaUser(val id: String, val loginName: String?, val email: String?, val presentableName: String?)

data class JbaAuthData(val jbaUser: JbaUser?, val idToken: String?)

data class JbaServiceConfigurationModel(val accountUrl: String)

enum class JbaLoginMode { Auto, Browser, Manual }

data class JbaLoginResult(val jbaUser: JbaUser?, val errorMessage: String?)

enum class JbaLicenseListKind { Licenses, LoginRequired, Failed, Declined }

data class JbaLicenseListResult(val kind: JbaLicenseListKind, val licenses: List<String>, val message: String?)

data class JbaAgreementAcceptanceResult(val accepted: Boolean, val errorMessage: String?)

data class LoginParams(val loginMode: JbaLoginMode, val authProviderId: String?)

data class GetLicensesParams(val productCode: String)

data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)

data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)

class JbaInfoModel {
  /**
   * This plain Property and the stub calls below stay in this process, unlike a bound rd model,
   * whose RdProperty syncs values and whose RdCall sends requests across.
   */
  val jbaAuthData = Property<JbaAuthData?>(null)
  val getServiceConfiguration = RdCall<Unit, JbaServiceConfigurationModel>()
  val performLogin = RdCall<LoginParams, JbaLoginResult>()
  val getAvailableLicenses = RdCall<GetLicensesParams, JbaLicenseListResult>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, JbaLicenseListResult>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, JbaAgreementAcceptanceResult>()
}

val IProtocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class) { JbaInfoModel() }
