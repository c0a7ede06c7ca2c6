/*
 * Mirrors a session's selected-editor structure view into the frontend's per-project structure
 * map. The session listener launches bindWithModel in the session's lifetime scope. It follows the
 * selected-editor flow and hands StructureRefreshTask a SelectedEditor, or null when the editor
 * has no structure view builder. The task receives this host, whose buildStructureViewData,
 * updateStructureOnPsiChanged and refreshFlow are its public entry points. Only the latest
 * StructureView is kept in currentView and is disposed when replaced, when no editor qualifies, or
 * when the host is disposed.
 */
package com.jetbrains.rdserver

import com.intellij.ide.structureView.StructureView
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import com.intellij.psi.util.PsiModificationTracker
import com.jetbrains.rd.ide.model.RdStructureModel
import com.jetbrains.rd.ide.model.RdStructureNode
import com.jetbrains.rd.ide.model.fileStructureModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Made in bindWithModel only for editors whose structure view builder is not null.
 */
internal data class SelectedEditor(val editor: FileEditor)

/**
 * Returned by buildStructureViewData and passed back to updateStructureOnPsiChanged.
 */
internal class StructureViewData(val structureView: StructureView)

/** Keeps the frontend's structure model equal to the structure of the session's selected editor. */
internal class BackendFileStructureHost(val session: ClientProjectSession) : Disposable {
  /**
   * Volatile because the flow collector and dispose both touch it, and they may run on different
   * threads.
   */
  @Volatile private var currentView: StructureView? = null
  /**
   * Replay 1 with DROP_OLDEST keeps only the latest change and tryEmit never fails, so a burst of
   * PSI changes collapses into one pending signal.
   */
  private val psiChanges = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /** Emits each time the project's PSI changes; a new collector also gets the last change since the current view was built. */
  val refreshFlow: Flow<Unit> get() = psiChanges

  init {
    // The connection has this host as its parent disposable, so the subscription ends with the
    // host.
    session.project.messageBus.connect(this).subscribe(PsiModificationTracker.TOPIC, PsiModificationTracker.Listener {
      psiChanges.tryEmit(Unit)
    })
  }

  suspend fun bindWithModel() {
    // collectLatest cancels the handling of an editor as soon as a newer selection arrives.
    FileEditorManager.getInstance(session).selectedEditorFlow.collectLatest { editor ->
      val selected = editor?.takeIf { it.structureViewBuilder != null }?.let(::SelectedEditor)
      // With no editor that has a structure view, the old view is dropped here and the task still
      // runs with null.
      if (selected == null) {
        currentView?.let(Disposer::dispose)
        currentView = null
      }
      StructureRefreshTask(this).run(selected)
    }
  }

  fun buildStructureViewData(editor: SelectedEditor): StructureViewData {
    // Throws if the editor has no builder, though bindWithModel passes only editors that have one.
    val builder = editor.editor.structureViewBuilder ?: error("${editor.editor.name} has no structure view")
    // The remembered change is cleared before building, since the new view is built from the
    // current PSI; a change arriving after this point is still kept.
    psiChanges.resetReplayCache()
    val structureView = CreateStructureViewTask(builder, editor, this).run()
    // The previous view is disposed only after the new one is built.
    currentView?.let(Disposer::dispose)
    currentView = structureView
    // The model is sent right away, before the caller gets the view data back.
    sendStructureModelToFrontend(modelOf(structureView, editor))
    return StructureViewData(structureView)
  }

  fun updateStructureOnPsiChanged(viewData: StructureViewData, selectedEditor: SelectedEditor) {
    sendStructureModelToFrontend(modelOf(viewData.structureView, selectedEditor))
  }

  /**
   * A model with no name and no nodes.
   */
  fun emptyStructureModel(): RdStructureModel = RdStructureModel(null, emptyList())

  fun sendStructureModelToFrontend(model: RdStructureModel) {
    // Replaces this project's entry in the client's structure map, keyed by project id.
    session.appSession.protocol.fileStructureModel.structures[session.project.rdProjectId] = model
  }

  /**
   * The name is the file's name, or the editor's name when it has no file. The root itself is left
   * out and only its children become nodes.
   */
  private fun modelOf(structureView: StructureView, editor: SelectedEditor): RdStructureModel =
    RdStructureModel(editor.editor.file?.name ?: editor.editor.name, structureView.treeModel.root.children.map { it.toNode() })

  /**
   * Recurses through the element tree; a null text becomes an empty string.
   */
  private fun StructureViewTreeElement.toNode(): RdStructureNode = RdStructureNode(presentableText.orEmpty(), children.map { it.toNode() })

  override fun dispose() {
    // Only the view needs disposing here, because the bus connection already has this host as its
    // parent.
    currentView?.let(Disposer::dispose)
  }

  companion object {
    val LOG = logger<BackendFileStructureHost>()

    fun getInstance(session: ClientProjectSession): BackendFileStructureHost = session.service<BackendFileStructureHost>()
  }
}

/** Starts binding each remote project session's structure view to its frontend. */
internal class BackendFileStructureSessionListener : RemoteClientSessionListener {
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    // The binding runs in the session's lifetime scope and stops when that lifetime ends.
    lifetime.coroutineScope.launch { BindWithModelTask(BackendFileStructureHost.getInstance(session)).run() }
  }
}
