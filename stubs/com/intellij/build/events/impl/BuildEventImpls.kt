// Stand-in for the host platform's build event implementations.
package com.intellij.build.events.impl

import com.intellij.build.BuildDescriptor
import com.intellij.build.events.*
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

abstract class AbstractBuildEvent(override val id: Any, override val parentId: Any?, override val eventTime: Long, override val message: String) : BuildEvent

class StartBuildEventImpl(override val buildDescriptor: BuildDescriptor, message: String) :
  AbstractBuildEvent(buildDescriptor.id, null, buildDescriptor.startTime, message), StartBuildEvent

class FinishBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, override val result: EventResult) :
  AbstractBuildEvent(id, parentId, eventTime, message), FinishBuildEvent

class FinishEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, override val result: EventResult) :
  AbstractBuildEvent(id, parentId, eventTime, message), FinishEvent

class MessageEventImpl(
  parentId: Any?, override val kind: MessageEvent.Kind, override val group: String, message: String, details: String?,
  private val navigatable: Navigatable? = null
) : AbstractBuildEvent(Any(), parentId, System.currentTimeMillis(), message), MessageEvent {
  override val result: MessageEventResult = object : MessageEventResult {
    override val details = details
  }

  override fun getNavigatable(project: Project): Navigatable? = navigatable
}

class ProgressBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, override val total: Long, override val progress: Long, override val unit: String) :
  AbstractBuildEvent(id, parentId, eventTime, message), ProgressBuildEvent

class SuccessResultImpl : SuccessResult

/**
 * Here the result holds no message or failures, unlike the platform's FailureResultImpl, which can
 * carry a message, an error and a list of failures.
 */
class FailureResultImpl : FailureResult

class SkippedResultImpl : SkippedResult
