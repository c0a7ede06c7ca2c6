// Stand-in for the split-mode platform's conversions between the account model and the host's account types.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.JbaAgreementAcceptanceResult
import com.jetbrains.rd.ide.model.JbaLicenseListKind
import com.jetbrains.rd.ide.model.JbaLicenseListResult
import com.jetbrains.rd.ide.model.JbaLoginMode
import com.jetbrains.rd.ide.model.JbaLoginResult
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUser

fun JbaUser.fromModel(): JBAData = JBAData(id, loginName, email, presentableName)

fun JbaServiceConfigurationModel.fromModel(): JbaServiceConfiguration = JbaServiceConfiguration(accountUrl)

fun JbaLoginResult.fromModel(): LoginResult =
  jbaUser?.let { LoginResult.LoginSuccessful(it.fromModel()) } ?: LoginResult.LoginFailed(errorMessage.orEmpty())

fun JbaLicenseListResult.fromModel(): LicenseListResult = when (kind) {
  JbaLicenseListKind.Licenses -> LicenseListResult.LicenseList(licenses)
  JbaLicenseListKind.LoginRequired -> LicenseListResult.LoginRequired
  JbaLicenseListKind.Failed -> LicenseListResult.RequestFailed(message.orEmpty())
  JbaLicenseListKind.Declined -> LicenseListResult.RequestDeclined(message.orEmpty())
}

fun JbaAgreementAcceptanceResult.fromModel(): AgreementAcceptanceResult =
  if (accepted) AgreementAcceptanceResult.Success else AgreementAcceptanceResult.Failure(errorMessage.orEmpty())

fun LoginMode.toModel(): JbaLoginMode = when (this) {
  LoginMode.AUTO -> JbaLoginMode.Auto
  LoginMode.BROWSER -> JbaLoginMode.Browser
  LoginMode.MANUAL -> JbaLoginMode.Manual
}
