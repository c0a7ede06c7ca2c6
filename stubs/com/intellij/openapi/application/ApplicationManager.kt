// Stand-in for the host application: its services, its message bus and an AWT event-queue invokeLater.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

object ApplicationManager {
  private var application: Application? = null

  /**
   * Before setApplication is called this throws, while the platform's getApplication returns null
   * at that point.
   */
  @JvmStatic
  fun getApplication(): Application = application ?: throw IllegalStateException("The host application is not started")

  @JvmStatic
  fun setApplication(application: Application) {
    this.application = application
  }
}

class ApplicationImpl : ComponentManagerImpl(), Application {
  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher
