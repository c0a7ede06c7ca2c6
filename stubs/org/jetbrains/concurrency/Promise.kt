// Stand-in for the host platform's promises: a result that handlers get once it is there.
package org.jetbrains.concurrency

import java.util.function.Consumer

interface Promise<T> {
  fun onSuccess(handler: Consumer<in T>): Promise<T>
}

private class DonePromise<T>(private val value: T) : Promise<T> {
  override fun onSuccess(handler: Consumer<in T>): Promise<T> = apply { handler.accept(value) }
}

fun <T> resolvedPromise(value: T): Promise<T> = DonePromise(value)

@Suppress("UNCHECKED_CAST")
fun <T> resolvedPromise(): Promise<T> = DonePromise(null as T)
