/*
 * Models a remote client's presence on the host: an app session that owns the client's protocol
 * and registers itself with ClientSessionsManager, and per-project sessions that attach to it.
 * Each ties its lifespan to the Lifetime it is given, and when that ends it unregisters or
 * detaches and then disposes itself. Project sessions take their id, name and controller flag from
 * their app session, and the protocol extension reaches the protocol from any ClientAppSession.
 */
package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** The app session of a remote client, holding the protocol its models live in. */
class RemoteAppSessionImpl(
  override val clientId: ClientId,
  override val name: String,
  val protocol: IProtocol,
  lifetime: Lifetime,
  override val isController: Boolean = false
) : ComponentManagerImpl(), ClientAppSession {
  override val isOwner: Boolean get() = false
  override val isRemote: Boolean get() = true
  /**
   * Copy-on-write lets readers iterate without locking while project sessions add and remove
   * themselves from their lifetime callbacks.
   */
  override val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()

  init {
    ClientSessionsManager.register(this)
    // Undoes the registration made just above, unregistering before disposing, once the lifetime
    // terminates.
    lifetime.onTermination {
      ClientSessionsManager.unregister(this)
      Disposer.dispose(this)
    }
  }

  override fun toString() = "RemoteAppSession($name, $clientId)"
}

/** The session of a remote client in one project. */
class RemoteProjectSessionImpl(
  override val appSession: RemoteAppSessionImpl,
  override val project: Project,
  lifetime: Lifetime
) : ComponentManagerImpl(), ClientProjectSession {
  override val clientId: ClientId get() = appSession.clientId
  override val name: String get() = appSession.name
  override val isOwner: Boolean get() = false
  override val isRemote: Boolean get() = true
  override val isController: Boolean get() = appSession.isController

  init {
    appSession.projectSessions.add(this)
    lifetime.onTermination {
      appSession.projectSessions.remove(this)
      Disposer.dispose(this)
    }
  }

  override fun toString() = "RemoteProjectSession($name, ${project.name})"
}

/**
 * The cast is unchecked, so calling this on any session that is not a RemoteAppSessionImpl throws
 * ClassCastException.
 */
val ClientAppSession.protocol: IProtocol get() = (this as RemoteAppSessionImpl).protocol
