/*
 * Binds host editors to frontend text controls within one app session. bindEditor registers a
 * BackendEditorSynchronizer both in a map keyed by id and in the editor's user data, and undoes
 * both when the binding's lifetime ends, so the synchronizer can be found from either the id or
 * the editor. The synchronizer can add its editor's caret to the session's open patch.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap

/** A session's editors, each bound to the frontend's text control of the same id. */
internal class BackendEditorHost(private val session: ClientAppSession) {
  private val synchronizers = ConcurrentHashMap<TextControlId, BackendEditorSynchronizer>()

  /**
   * Binding an id that is already bound replaces the map entry and the editor's user data with the
   * new synchronizer.
   */
  fun bindEditor(textControlId: TextControlId, editor: EditorImpl, lifetime: Lifetime): BackendEditorSynchronizer {
    val synchronizer = BackendEditorSynchronizer(session, textControlId, editor)
    synchronizers[textControlId] = synchronizer
    editor.putUserData(SYNCHRONIZER_KEY, synchronizer)
    lifetime.onTermination {
      // The two-argument remove and the identity check keep a newer binding for the same id or
      // editor from being cleared when an older lifetime ends.
      synchronizers.remove(textControlId, synchronizer)
      if (editor.getUserData(SYNCHRONIZER_KEY) === synchronizer) editor.putUserData(SYNCHRONIZER_KEY, null)
    }
    return synchronizer
  }

  fun tryGetSynchronizer(id: TextControlId): BackendEditorSynchronizer? = synchronizers[id]

  companion object {
    private val SYNCHRONIZER_KEY = Key.create<BackendEditorSynchronizer>("backend.editor.synchronizer")

    @JvmStatic
    fun getInstance(session: ClientAppSession): BackendEditorHost = session.service()

    @JvmStatic
    fun getSynchronizer(editor: Editor): BackendEditorSynchronizer? = editor.getUserData(SYNCHRONIZER_KEY)
  }
}

/** An editor kept in step with a text control of the frontend. */
internal class BackendEditorSynchronizer(private val session: ClientAppSession, val textControlId: TextControlId, val editor: EditorImpl) {
  /** Adds the editor's caret to the session's open patch. */
  fun sendInitialCaretState() {
    // Callers must already have a patch session open; otherwise this throws IllegalStateException.
    val patchSession = session.getEngine().activeSession ?: throw IllegalStateException("No patch session is open")
    patchSession.changeScope.addChange(RdCaretState(textControlId, editor.contentComponent.caretPosition))
  }
}

/**
 * Null when the editor was never bound or its binding's lifetime has ended.
 */
internal fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.getSynchronizer(this)?.textControlId
