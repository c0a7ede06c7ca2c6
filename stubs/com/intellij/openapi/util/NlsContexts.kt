// Stand-in for the host platform's localization context annotations.
package com.intellij.openapi.util

object NlsContexts {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
  @Retention(AnnotationRetention.SOURCE)
  annotation class ProgressTitle
}
