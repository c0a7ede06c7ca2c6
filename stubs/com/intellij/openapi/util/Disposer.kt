// Stand-in for the host platform's Disposer: a tree of disposables, children disposed before their parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    val disposeNow = synchronized(this) {
      if (parent in disposed) true else { children.getOrPut(parent) { ArrayList() }.add(child); false }
    }
    // A parent already disposed gets the child disposed at once here; the platform's register
    // throws instead.
    if (disposeNow) dispose(child)
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val own = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    own.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
