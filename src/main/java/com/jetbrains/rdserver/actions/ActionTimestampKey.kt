package com.jetbrains.rdserver.actions

import kotlinx.coroutines.currentCoroutineContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** The flow and timestamp of the action request that the coroutine answers, with the newest timestamp of each flow. */
internal class ActionTimestamp(
  val flow: String,
  val timestamp: Long,
  private val newest: Map<String, Long>
) : AbstractCoroutineContextElement(ActionTimestampKey) {
  val isSuperseded: Boolean get() = (newest[flow] ?: timestamp) > timestamp
}

internal object ActionTimestampKey : CoroutineContext.Key<ActionTimestamp> {
  /** Whether the request carries a timestamp and no newer request of its flow has come. */
  suspend fun checkFlow(): Boolean = currentCoroutineContext()[this]?.isSuperseded == false

  /** Whether a newer request of the request's flow has come. */
  suspend fun skipFlow(): Boolean = currentCoroutineContext()[this]?.isSuperseded == true
}
