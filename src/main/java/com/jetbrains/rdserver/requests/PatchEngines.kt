/*
 * Returns the PatchEngine service of this client application session.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.requests.PatchEngine

internal fun ClientAppSession.getEngine(): PatchEngine = service()
