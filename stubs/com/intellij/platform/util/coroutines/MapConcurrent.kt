// Stand-in for the host platform's concurrent map over a collection.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun <X, Y> Collection<X>.mapConcurrent(transform: suspend (X) -> Y): List<Y> = coroutineScope {
  map { async { transform(it) } }.awaitAll()
}
