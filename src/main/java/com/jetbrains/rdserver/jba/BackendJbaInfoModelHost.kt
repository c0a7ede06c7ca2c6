/*
 * Exposes JetBrains Account operations on the backend by delegating each one to a protocol model
 * for a single client session. Two read-only views derive the current user and ID token from the
 * model's jbaAuthData property, and each yields null when that property holds no data. Each
 * suspend method wraps its arguments in a params object, awaits the remote call with
 * startSuspending, and converts the reply back with fromModel.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

internal class BackendJbaInfoModelHost(private val session: ClientAppSession) {

  companion object {
    /**
     * There is one instance per session, resolved through the session's service container.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost {
      return session.service<BackendJbaInfoModelHost>()
    }
  }

  /**
   * The model is looked up from the session protocol on every access rather than cached.
   */
  private val jbaInfoModel
    get() = session.protocol.jbaInfoModel

  /**
   * Both views are built at construction, so the protocol must already exist when the service is
   * created; afterwards they track changes to jbaAuthData.
   */
  val userData: IPropertyView<JBAData?> = jbaInfoModel.jbaAuthData.map { jbaAuthData -> jbaAuthData?.jbaUser?.fromModel() }
  val idToken: IPropertyView<String?> = jbaInfoModel.jbaAuthData.map { jbaAuthData -> jbaAuthData?.idToken }

  suspend fun getServiceConfiguration(): JbaServiceConfiguration = jbaInfoModel.getServiceConfiguration.startSuspending(Unit).fromModel()

  suspend fun performLogin(loginMode: LoginMode, authProviderId: String?): LoginResult =
    jbaInfoModel.performLogin.startSuspending(LoginParams(loginMode.toModel(), authProviderId)).fromModel()

  suspend fun getAvailableLicenses(productCode: String): LicenseListResult =
    jbaInfoModel.getAvailableLicenses.startSuspending(GetLicensesParams(productCode)).fromModel()

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): LicenseListResult =
    jbaInfoModel.issueTrialLicense.startSuspending(IssueTrialLicenseParams(consentOptions, productCode)).fromModel()

  suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): AgreementAcceptanceResult =
    jbaInfoModel.recordAgreementAcceptance
      .startSuspending(RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())).fromModel()
}
