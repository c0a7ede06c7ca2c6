// Stand-in for the host platform's service lookup: one instance per owner, created with the owner or without arguments;
// an interface's implementation is read from the plug-in descriptors (META-INF/plugin.xml).
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** An instance of this class, made with [owner] where a constructor takes it, else without arguments. */
internal fun Class<*>.newInstanceFor(owner: Any?): Any {
  // Passes only the owner or nothing, while the platform can also inject a coroutine scope into a
  // service constructor.
  val constructor = declaredConstructors.firstOrNull { owner != null && it.parameterCount == 1 && it.parameterTypes[0].isInstance(owner) }
                    ?: declaredConstructors.first { it.parameterCount == 0 }
  constructor.isAccessible = true
  return if (constructor.parameterCount == 1) constructor.newInstance(owner) else constructor.newInstance()
}

open class ComponentManagerImpl : UserDataHolderBase(), ComponentManager, Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val bus = MessageBusImpl(this)
  @Volatile private var disposed = false

  override fun getMessageBus(): MessageBus = bus

  override fun isDisposed() = disposed

  @Suppress("UNCHECKED_CAST")
  override fun <T> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return it as T }
    synchronized(services) {
      return services.getOrPut(serviceClass) { createService(implementationOf(serviceClass)) } as T
    }
  }

  private fun createService(implementation: Class<*>): Any {
    val instance = implementation.newInstanceFor(this)
    if (instance is Disposable) Disposer.register(this, instance)
    return instance
  }

  override fun dispose() {
    disposed = true
  }

  companion object {
    private val implementations: Map<String, String> by lazy {
      val result = HashMap<String, String>()
      for (document in pluginDescriptors) {
        // Application and project services share one map, so either owner can create either kind;
        // the platform keeps the two levels apart.
        for (tag in listOf("applicationService", "projectService")) {
          val nodes = document.getElementsByTagName(tag)
          for (i in 0 until nodes.length) {
            val element = nodes.item(i) as org.w3c.dom.Element
            val implementation = element.getAttribute("serviceImplementation")
            result[element.getAttribute("serviceInterface").ifEmpty { implementation }] = implementation
          }
        }
      }
      result
    }

    /**
     * A class with no registration is created directly; the platform creates only registered
     * services and classes annotated as light services.
     */
    private fun implementationOf(serviceClass: Class<*>): Class<*> =
      implementations[serviceClass.name]?.let { Class.forName(it, true, serviceClass.classLoader) } ?: serviceClass
  }
}

/** The plug-in descriptors (META-INF/plugin.xml) on the class path, read once. */
internal val pluginDescriptors: List<org.w3c.dom.Document> by lazy {
  ComponentManagerImpl::class.java.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
    url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
  }
}
