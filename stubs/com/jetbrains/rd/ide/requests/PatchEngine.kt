// Stand-in for the split-mode platform's patch engine: a client session's documents, and sessions that collect changes into one patch.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchChange
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

class PatchEngine {
  private val sessions = ArrayList<PatchSession>()
  private val documents = ConcurrentHashMap<RdDocumentId, PatchEngineDocumentSynchronizer>()

  val hasActivePatch: Boolean get() = synchronized(sessions) { sessions.isNotEmpty() }

  /** The innermost open session, which takes the changes made now. */
  val activeSession: PatchSession? get() = synchronized(sessions) { sessions.lastOrNull() }

  /** Opens a session named [name]; with [reuseActive], an open session is taken instead and stays open on close. */
  fun openAccumulatingSession(reuseActive: Boolean, name: String): AccumulatingSession = synchronized(sessions) {
    val active = sessions.lastOrNull()
    if (reuseActive && active != null) AccumulatingSession(active, owned = false)
    else AccumulatingSession(PatchSession(name).also { sessions.add(it) }, owned = true)
  }

  fun closeCurrentSession(reason: String) {
    val closed = synchronized(sessions) { sessions.removeLastOrNull() } ?: return
    Logger.getInstance(PatchEngine::class.java).info("Closed patch session ${closed.name}: $reason")
  }

  fun getDocumentSynchronizer(id: RdDocumentId): PatchEngineDocumentSynchronizer? = documents[id]

  inner class AccumulatingSession(val session: PatchSession, private val owned: Boolean) : Closeable {
    override fun close() {
      if (owned) synchronized(sessions) { sessions.remove(session) }
    }
  }
}

class PatchSession(val name: String) {
  private val changes = ArrayList<RdPatchChange>()

  val changeScope = ChangeScope()

  fun getPatch(): RdPatch = synchronized(changes) { RdPatch(name, changes.toList()) }

  inner class ChangeScope {
    fun addChange(change: RdPatchChange) {
      synchronized(changes) { changes.add(change) }
    }
  }
}
