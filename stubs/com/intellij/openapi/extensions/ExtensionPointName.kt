// Stand-in for the host platform's extension points: extensions are read from the plug-in descriptors
// (META-INF/plugin.xml, `<extensions defaultExtensionNs="ns"><name implementation="..."/>`) or registered in code.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.pluginDescriptors
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Predicate

class ExtensionPointName<T : Any>(val name: String) {
  private val registered = CopyOnWriteArrayList<T>()

  @Suppress("UNCHECKED_CAST")
  private val declared: List<T> by lazy {
    declaredImplementations(name).map { Class.forName(it).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as T }
  }

  /**
   * Declared extensions always come before those registered in code, and no order attribute is
   * read, unlike the platform, which sorts extensions by their declared order.
   */
  val extensionList: List<T> get() = declared + registered

  fun findFirstSafe(predicate: Predicate<in T>): T? = extensionList.firstOrNull { predicate.test(it) }

  fun register(extension: T, parentDisposable: Disposable) {
    registered.add(extension)
    Disposer.register(parentDisposable) { registered.remove(extension) }
  }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)

    private fun declaredImplementations(pointName: String): List<String> {
      val result = ArrayList<String>()
      for (document in pluginDescriptors) {
        val blocks = document.getElementsByTagName("extensions")
        for (i in 0 until blocks.length) {
          val block = blocks.item(i) as org.w3c.dom.Element
          val children = block.childNodes
          for (j in 0 until children.length) {
            val child = children.item(j) as? org.w3c.dom.Element ?: continue
            if (block.getAttribute("defaultExtensionNs") + "." + child.tagName == pointName) result.add(child.getAttribute("implementation"))
          }
        }
      }
      return result
    }
  }
}
