// Stand-in for the host platform's progress reporting: counts the finished items of a job; no progress is shown.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.atomic.AtomicInteger

class ProgressReporter(val size: Int) {
  private val done = AtomicInteger()

  val finished: Int get() = done.get()

  /** Runs one item of the job and counts it as finished. */
  suspend fun <T> itemStep(text: String? = null, action: suspend CoroutineScope.() -> T): T =
    try {
      coroutineScope(action)
    }
    finally {
      done.incrementAndGet()
    }
}

suspend fun <T> reportProgress(size: Int, action: suspend (reporter: ProgressReporter) -> T): T = action(ProgressReporter(size))

suspend fun <T> indeterminateStep(text: String?, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)
