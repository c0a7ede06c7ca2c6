// Stand-in for the host platform's client ids: which client the current code runs for.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Unlike the platform's ClientId, this stub has no isLocal or isValid checks.
 */
data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    private val current = ThreadLocal<ClientId?>()

    @JvmStatic
    val localId = ClientId("Host")

    @JvmStatic
    val currentId: ClientId get() = current.get() ?: localId

    inline fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = set(clientId)
      try {
        return action()
      }
      finally {
        set(previous)
      }
    }

    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)

    @PublishedApi
    internal fun set(clientId: ClientId?): ClientId? = current.get().also { current.set(clientId) }
  }
}

private class ClientIdElement(private val clientId: ClientId) : ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdElement>

  override val key: CoroutineContext.Key<*> get() = Key

  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.set(clientId)

  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) {
    ClientId.set(oldState)
  }
}

fun ClientId.asContextElement(): CoroutineContext.Element = ClientIdElement(this)
