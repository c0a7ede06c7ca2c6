// Stand-in for the host platform's MultiMap: each key holds a collection of values.
package com.intellij.util.containers

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableList<V>>()

  /**
   * Returns a copy; the platform's MultiMap returns its live stored collection.
   */
  operator fun get(key: K): Collection<V> = map[key]?.toList() ?: emptyList()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { ArrayList() }.add(value)
  }

  fun remove(key: K, value: V): Boolean {
    val values = map[key] ?: return false
    val removed = values.remove(value)
    if (values.isEmpty()) map.remove(key)
    return removed
  }

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries.map { (key, values) -> java.util.AbstractMap.SimpleImmutableEntry<K, Collection<V>>(key, values.toList()) }.toSet()
}
