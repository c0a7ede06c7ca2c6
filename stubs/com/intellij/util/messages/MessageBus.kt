// Stand-in for the host platform's message bus: a topic's publisher delivers each call to every subscriber.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
}

interface MessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
}

interface MessageBus {
  fun <L : Any> syncPublisher(topic: Topic<L>): L
  fun connect(parentDisposable: Disposable): MessageBusConnection
}

class MessageBusImpl : MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  @Suppress("UNCHECKED_CAST")
  override fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "publisher of ${topic.displayName}"
        else -> {
          subscribers.filter { it.first == topic }.forEach { method.invoke(it.second, *(args ?: emptyArray())) }
          null
        }
      }
    } as L

  private fun connect(): MessageBusConnection = object : MessageBusConnection {
    private val own = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val subscription = topic to handler
      own.add(subscription)
      subscribers.add(subscription)
    }

    override fun dispose() {
      subscribers.removeAll(own)
    }
  }

  override fun connect(parentDisposable: Disposable): MessageBusConnection =
    connect().also { Disposer.register(parentDisposable, it) }
}
