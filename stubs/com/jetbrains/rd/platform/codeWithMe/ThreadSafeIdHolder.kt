// Stand-in for the split-mode platform's id holder: a project service giving each object one stable id.
package com.jetbrains.rd.platform.codeWithMe

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ThreadSafeIdHolder {
  private val ids = ConcurrentHashMap<Any, Long>()
  private val nextId = AtomicLong()

  fun getId(value: Any): Long = ids.computeIfAbsent(value) { nextId.incrementAndGet() }
}
