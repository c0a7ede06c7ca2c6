/*
 * Answers four kinds of frontend action request for one client app session. Update returns one
 * action's presentation, and children lists a group's template presentations. Expand returns the
 * group's updated visible children, and rearrange puts enabled actions first. The session listener
 * binds the four handlers before the app session initializes. Each handler goes through inFlow,
 * which records the newest timestamp per flow and runs the work under an ActionTimestamp and the
 * client's id. Data contexts come from the client's project session and project-view selection,
 * passed through the BackendActionDataProvider extensions.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataMap
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.AsyncActionPresentation
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.asyncActionModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.projectView.BackendProjectViewPaneBinding
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Answers the frontend's action requests of one client session; a request superseded in its flow gets null. */
internal class BackendAsyncActionHost(private val session: ClientAppSession) {
  /**
   * Newest timestamp per flow. The same map is handed to every ActionTimestamp made in inFlow,
   * which reads it live to tell whether its request has been superseded.
   */
  private val newest = ConcurrentHashMap<String, Long>()

  fun bind() {
    val model = session.protocol.asyncActionModel
    // as? turns any result that is not a presentation into null.
    model.updateAction.set { request -> inFlow(request.flow, request.timestamp) { UpdateAction(this, request)() } as? AsyncActionPresentation }
    // presentations keeps only AsyncActionPresentation items, or gives null when the result is not
    // a list.
    model.getChildren.set { request -> inFlow(request.flow, request.timestamp) { ChildrenAction(this, request)() }.presentations() }
    model.expandGroup.set { request -> inFlow(request.flow, request.timestamp) { ExpandGroupAction(this, request)() }.presentations() }
    // Keeps only the string ids from the result, or gives null when the result is not a list.
    model.rearrangeActions.set { request ->
      (inFlow(request.flow, request.timestamp) { RearrangeAction(this, request)() } as? List<*>)?.filterIsInstance<String>()
    }
  }

  /** Runs [block] as the answer to a request of [flow] made at [timestamp], which supersedes the older ones. */
  suspend fun <T> inFlow(flow: String, timestamp: Long, block: suspend () -> T): T {
    // merge keeps the larger of the stored and the new timestamp, so a late older request never
    // moves the flow back. For example, with 5 stored and 3 arriving, 5 stays and the request at 3
    // sees itself as superseded.
    newest.merge(flow, timestamp, ::maxOf)
    // Both elements cover the whole block, so ActionTimestampKey.checkFlow and skipFlow inside it
    // see this request, and the work runs under the client's id.
    return withContext(ActionTimestamp(flow, timestamp, newest) + session.clientId.asContextElement()) { block() }
  }

  fun updateAction(request: AsyncActionUpdateRequest): AsyncActionPresentation {
    val action = actionOf(request.actionId)
    // The presentation comes from the update and is paired with the action's registered id.
    return presentationOf(action, update(action, request.place, dataContextOf(request.projectId)))
  }

  /**
   * Children keep their template presentations and are not updated.
   */
  fun getChildren(request: AsyncActionUpdateRequest): List<AsyncActionPresentation> =
    childrenOf(request, dataContextOf(request.projectId)).map { presentationOf(it, it.templatePresentation) }

  fun expandGroup(request: AsyncActionUpdateRequest): List<AsyncActionPresentation> {
    val dataContext = dataContextOf(request.projectId)
    // Every child is updated with one shared data context, and the ones the update made invisible
    // are dropped.
    return childrenOf(request, dataContext).map { presentationOf(it, update(it, request.place, dataContext)) }.filter { it.isVisible }
  }

  /** The given actions, the enabled ones first, each part in its given order. */
  fun rearrangeActions(request: AsyncActionRearrangeRequest): List<String> {
    val dataContext = dataContextOf(request.projectId)
    // sortedBy is stable, so disabled A, enabled B and enabled C give B, C, A; an unknown id makes
    // actionOf throw.
    return request.actionIds.sortedBy { id -> if (update(actionOf(id), request.place, dataContext).isEnabled) 0 else 1 }
  }

  /** The data the registered [BackendActionDataProvider]s give for the client's session in the project and its project-view selection. */
  private fun dataContextOf(projectId: RdProjectId?): DataContext {
    // With no session whose project matches projectId, the context is empty and no provider runs.
    val projectSession = session.projectSessions.firstOrNull { it.project.rdProjectId == projectId } ?: return DataContext.EMPTY_CONTEXT
    val snapshot = DataMap().apply {
      this[BackendDataKeys.PROJECT_SESSION] = projectSession
      // Null when the project session has no project-view binding.
      this[BackendDataKeys.PROJECT_VIEW_SELECTION] = BackendProjectViewPaneBinding.getInstance(projectSession)?.selection
    }
    // The snapshot is only input. The returned context holds just what the providers put into the
    // sink, so with none registered it is empty.
    return DataMap().also { sink -> BackendActionDataProvider.EP_NAME.extensionList.forEach { it.dataSnapshot(sink, snapshot) } }
  }

  /**
   * An unknown id throws, which fails the request.
   */
  private fun actionOf(id: String): AnAction = ActionManager.getInstance().getAction(id) ?: error("No action with id '$id'")

  private fun childrenOf(request: AsyncActionUpdateRequest, dataContext: DataContext): Array<AnAction> {
    val group = actionOf(request.actionId) as? ActionGroup ?: error("Action '${request.actionId}' is not a group")
    // The event carries a copy of the group's template presentation, not the template itself.
    return group.getChildren(AnActionEvent(dataContext, group.templatePresentation.copy(), request.place))
  }

  /**
   * Updates a copy so the action's template presentation stays untouched.
   */
  private fun update(action: AnAction, place: String, dataContext: DataContext): Presentation =
    action.templatePresentation.copy().also { action.update(AnActionEvent(dataContext, it, place)) }

  /**
   * getId gives the action's registered id, and the group flag is true for any ActionGroup.
   */
  private fun presentationOf(action: AnAction, presentation: Presentation) = AsyncActionPresentation(
    ActionManager.getInstance().getId(action), presentation.text, presentation.isEnabled, presentation.isVisible, action is ActionGroup)

  private fun Any?.presentations(): List<AsyncActionPresentation>? = (this as? List<*>)?.filterIsInstance<AsyncActionPresentation>()

  companion object {
    fun getInstance(session: ClientAppSession): BackendAsyncActionHost = session.service<BackendAsyncActionHost>()
  }
}

/** Starts answering each remote client's action requests. */
internal class BackendAsyncActionSessionListener : RemoteClientSessionListener {
  override fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // The handlers are set before the app session initializes.
    BackendAsyncActionHost.getInstance(session).bind()
  }
}
