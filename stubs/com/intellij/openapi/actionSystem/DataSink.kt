// Stand-in for the host platform's data sinks and snapshots, with the host's map that collects and serves the data.
package com.intellij.openapi.actionSystem

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
  fun <T : Any> lazyNull(key: DataKey<T>)
}

interface DataSnapshot {
  operator fun <T : Any> get(key: DataKey<T>): T?
}

/** The host's data for one action: providers fill it as a sink, the action reads it as a snapshot or a data context. */
class DataMap : DataSink, DataSnapshot, DataContext {
  private val values = LinkedHashMap<String, () -> Any?>()

  override fun <T : Any> set(key: DataKey<T>, data: T?) { values[key.name] = { data } }
  override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) { values[key.name] = data }
  override fun <T : Any> lazyNull(key: DataKey<T>) { values[key.name] = { null } }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> get(key: DataKey<T>): T? = getData(key.name) as T?
  override fun getData(dataId: String): Any? = values[dataId]?.invoke()
}
