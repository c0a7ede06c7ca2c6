package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rdserver.requests.getEngine

/** The session's synchronizer of this document, if it is a [T]. */
internal inline fun <reified T : Any> RdDocumentId.toSynchronizerOrNull(session: ClientAppSession): T? =
  session.getEngine().getDocumentSynchronizer(this) as? T
