// Stand-in for the host platform's promises: only an already resolved one is made.
package org.jetbrains.concurrency

interface Promise<T>

private class DonePromise<T> : Promise<T>

fun <T> resolvedPromise(): Promise<T> = DonePromise()
