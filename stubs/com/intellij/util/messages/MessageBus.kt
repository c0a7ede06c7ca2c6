// Stand-in for the host platform's message bus: a topic's publisher delivers each call to every subscriber,
// and a project's bus also to the listeners the plug-in descriptors declare for the topic (`<projectListeners>`).
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.newInstanceFor
import com.intellij.openapi.components.pluginDescriptors
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.w3c.dom.Element
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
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

class MessageBusImpl(private val owner: Any? = null) : MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  private val declared = ConcurrentHashMap<Topic<*>, List<Any>>()

  @Suppress("UNCHECKED_CAST")
  override fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "publisher of ${topic.displayName}"
        else -> {
          (declaredListeners(topic) + subscribers.filter { it.first == topic }.map { it.second }).forEach { method.invoke(it, *(args ?: emptyArray())) }
          null
        }
      }
    } as L

  private fun declaredListeners(topic: Topic<*>): List<Any> = declared.computeIfAbsent(topic) {
    // Only a project's bus gets declared listeners here; the platform's application bus also
    // delivers those declared under applicationListeners.
    if (owner !is Project) emptyList()
    else projectListeners[topic.listenerClass.name].orEmpty().map { Class.forName(it).newInstanceFor(owner) }
  }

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

/** The listener classes that the plug-in descriptors declare for each topic of a project, by the topic's listener class. */
private val projectListeners: Map<String, List<String>> by lazy {
  // Every listener element counts as declared here; the platform also honours its
  // activeInTestMode, activeInHeadlessMode and os attributes.
  pluginDescriptors.flatMap { document ->
    val nodes = document.getElementsByTagName("listener")
    (0 until nodes.length).map { nodes.item(it) as Element }.filter { it.parentNode.nodeName == "projectListeners" }
  }.groupBy({ it.getAttribute("topic") }, { it.getAttribute("class") })
}
