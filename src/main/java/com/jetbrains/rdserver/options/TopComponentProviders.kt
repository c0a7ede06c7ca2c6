/*
 * Casts a settings page to a TopComponentProvider, or returns null.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable

internal fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider
