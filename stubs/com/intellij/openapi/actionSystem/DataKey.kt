// Stand-in for the host platform's data keys and data contexts.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

class DataKey<T> private constructor(val name: String) {
  fun `is`(dataId: String): Boolean = name == dataId

  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  override fun toString() = name

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
  }
}

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
    @JvmField
    val EMPTY_CONTEXT = DataContext { null }
  }
}
