// Stand-in for the protocol's build models (generated style): the frontend's build view of each project receives its build events.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class BuildModel {
  /**
   * Firing this Signal reaches only local subscribers, unlike a bound rd model's RdSignal, which
   * also sends each event to the other side.
   */
  val events = Signal<BuildEventModel>()
}

class BuildModels {
  /**
   * A plain ViewableMap keeps its entries local, whereas a bound rd model's RdMap mirrors puts and
   * removes on the other side.
   */
  val projects = ViewableMap<RdProjectId, BuildModel>()
}

val IProtocol.buildModels: BuildModels get() = getOrCreateExtension(BuildModels::class) { BuildModels() }

enum class BuildResultKindModel { Success, Failure, Skipped, Other }

enum class MessageEventKind { Error, Warning, Info, Statistics, Simple }

data class FilePositionModel(val path: String, val line: Int, val column: Int)

data class BuildDescriptorModel(
  val id: Long, val title: String, val workingDir: String, val startTime: Long,
  val activateToolWindowWhenAdded: Boolean?, val activateToolWindowWhenFailed: Boolean?, val autoFocusContent: Boolean?
)

abstract class BuildEventModel(val buildId: Long, val id: Long, open val parentId: Long?, val eventTime: Long, val message: String) {
  override fun toString() = "${javaClass.simpleName}(build=$buildId, id=$id, parent=$parentId, '$message')"
}

class StartBuildEventModel(
  val buildDescriptor: BuildDescriptorModel, val consoleTextControlId: TextControlId?,
  buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String
) : BuildEventModel(buildId, id, parentId, eventTime, message)

class StartEventModel(buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message)

class FinishBuildEventModel(val result: BuildResultKindModel, buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message)

class FinishEventModel(val result: BuildResultKindModel, buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message)

class MessageEventModel(
  val kind: MessageEventKind, val group: String, val filePosition: FilePositionModel?, val details: String?,
  buildId: Long, id: Long, override val parentId: Long, eventTime: Long, message: String
) : BuildEventModel(buildId, id, parentId, eventTime, message)

class OutputBuildEventModel(val isStdOut: Boolean, buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message)

class ProgressBuildEventModel(
  val total: Long, val progress: Long, val unit: String,
  buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String
) : BuildEventModel(buildId, id, parentId, eventTime, message)

class PlainBuildEventModel(buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message)
