// Stand-in for the protocol's async action model (generated style): the frontend's action requests and their answers.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall

/** A request about one action in the project [projectId]; requests of one [flow] supersede the older ones by [timestamp]. */
data class AsyncActionUpdateRequest(val actionId: String, val flow: String, val timestamp: Long, val place: String = "", val projectId: RdProjectId? = null)

data class AsyncActionRearrangeRequest(
  val actionIds: List<String>, val flow: String, val timestamp: Long, val place: String = "", val projectId: RdProjectId? = null
)

data class AsyncActionPresentation(val actionId: String?, val text: String?, val isEnabled: Boolean, val isVisible: Boolean, val isGroup: Boolean)

/** Each call answers null when a newer request of the same flow superseded it. */
class AsyncActionModel {
  val updateAction = RdCall<AsyncActionUpdateRequest, AsyncActionPresentation?>()
  val getChildren = RdCall<AsyncActionUpdateRequest, List<AsyncActionPresentation>?>()
  val expandGroup = RdCall<AsyncActionUpdateRequest, List<AsyncActionPresentation>?>()
  val rearrangeActions = RdCall<AsyncActionRearrangeRequest, List<String>?>()
}

val IProtocol.asyncActionModel: AsyncActionModel get() = getOrCreateExtension(AsyncActionModel::class) { AsyncActionModel() }
