package com.jetbrains.rdserver

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.collectLatest

/**
 * Sends an empty structure model to the frontend when there is no [editor]; otherwise runs
 * [BackendFileStructureHost.buildStructureViewData] for it.
 *
 * The built [StructureViewData] is then refreshed in a [StructureViewRefreshTask] for every value of
 * [BackendFileStructureHost.refreshFlow] using [kotlinx.coroutines.flow.collectLatest].
 *
 * Cancellation is rethrown; any other failure is logged.
 */
internal class StructureRefreshTask(private val host: BackendFileStructureHost) {
  suspend fun run(editor: SelectedEditor?) {
    try {
      if (editor == null) host.sendStructureModelToFrontend(host.emptyStructureModel())
      else host.buildStructureViewData(editor).let { viewData ->
        host.refreshFlow.collectLatest { StructureViewRefreshTask(host, viewData, editor).run() }
      }
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (t: Throwable) {
      BackendFileStructureHost.LOG.error(t)
    }
  }
}
