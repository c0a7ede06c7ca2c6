/*
 * Publishes the data keys that backend project-view actions read, built from the project session
 * and the project-view selection taken from the snapshot. If either is missing, nothing is
 * published. Most keys are lazy: the selected tree nodes are narrowed to ProjectViewNode
 * instances, then mapped to PSI file-system items, PSI elements, module groups or module contexts.
 * Copy, cut, paste and delete providers are set to real values only when the client has file write
 * access.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

internal class BackendProjectViewDataProvider : BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    val session = snapshot[BackendDataKeys.PROJECT_SESSION] ?: return
    val selection = snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] ?: return

    val project = session.project
    // An empty component handed to CopyPasteDelegator; the selected elements come from the
    // override below, not from this panel.
    val panel = JPanel()

    val delegator = object : CopyPasteDelegator(project, panel) {
      override fun getSelectedElements(dataContext: DataContext): Array<out PsiFileSystemItem> {
        // Re-reads the selection on every call, and an empty selection yields an empty array
        // rather than null.
        return dataSnapshotPsiItems(selection, session)?.toTypedArray() ?: emptyArray()
      }
    }

    sink[LangDataKeys.IDE_VIEW] = BackendIdeView {
      dataSnapshotPsiItems(selection, session)
    }

    // For a client without file write access each provider key receives null.
    sink[PlatformDataKeys.COPY_PROVIDER] = session.withCheckingPermissions { delegator.copyProvider }
    sink[PlatformDataKeys.CUT_PROVIDER] = session.withCheckingPermissions { delegator.cutProvider }
    sink[PlatformDataKeys.PASTE_PROVIDER] = session.withCheckingPermissions { delegator.pasteProvider }
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = session.withCheckingPermissions { BackendProjectViewDeleteElementProvider }

    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
      selection.dataSnapshotNodes(session)?.toTypedArray()
    }
    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
      dataSnapshotPsiItems(selection, session)?.map { it.virtualFile }?.toTypedArray()
    }
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) {
      dataSnapshotPsiItems(selection, session)?.firstOrNull()?.virtualFile
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
      selection.dataSnapshotNodes(session)?.mapNotNull { node -> node.value as? PsiElement }?.toTypedArray()
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT) {
      // Skips nodes whose value is not a PSI element and takes the first one that is.
      selection.dataSnapshotNodes(session)?.firstNotNullOfOrNull { it.value as? PsiElement }
    }
    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      // Prefers the first selected directory; otherwise uses the containing directory of the first
      // selected file that has one. Selecting a file and a directory gives the directory.
      dataSnapshotPsiItems(selection, session)?.filterIsInstance<PsiDirectory>()?.firstOrNull()
        ?: dataSnapshotPsiItems(selection, session)?.firstNotNullOfOrNull { item -> (item as? PsiFile)?.containingDirectory }
    }
    sink.lazy(PlatformCoreDataKeys.MODULE) {
      // Items without a module are dropped and duplicates merged, so a selection spanning two
      // modules, or none, yields null.
      dataSnapshotPsiItems(selection, session)?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }?.distinct()?.singleOrNull()
    }
    sink.lazyNull(LangDataKeys.MODULE_CONTEXT)
    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      // Computed only when exactly one node is selected; several nodes give null.
      selection.dataSnapshotNodes(session)?.singleOrNull()?.let { node -> moduleContext(session.project, node.value) }
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      dataSnapshotModuleContexts(session, selection)
    }
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      selection.dataSnapshotNodes(session)?.mapNotNull { it.value as? ModuleGroup }?.toTypedArray()
    }
  }

  /**
   * Calls the getter only if the permission manager reports file write access; otherwise returns
   * null without calling it.
   */
  private fun <T> ClientProjectSession.withCheckingPermissions(getter: () -> T?): T? {
    val instance = ClientPermissionManager.getInstance(this)
    return if (!instance.hasFileWriteAccess()) null else getter()
  }

  /**
   * Nodes that resolve to no file-system item are dropped, and an empty list becomes null so the
   * callers' safe-call chains give null instead of empty arrays.
   */
  private fun dataSnapshotPsiItems(selection: BackendProjectViewSelection,
                                   session: ClientProjectSession): List<PsiFileSystemItem>? = selection.dataSnapshotNodes(session)
    ?.mapNotNull { node -> findPsiFileSystemItem(node) }
    ?.takeIf { it.isNotEmpty() }

  /**
   * A missing selection becomes an empty list, so moduleContexts always receives an array.
   */
  private fun dataSnapshotModuleContexts(session: ClientProjectSession, selection: BackendProjectViewSelection) =
    (selection.dataSnapshotNodes(session)?.mapNotNull { it.value } ?: emptyList())
      .let { moduleContexts(session.project, it.toTypedArray()) }.toTypedArray()

  /**
   * Nodes that are not ProjectViewNode are ignored; null when none remain.
   */
  private fun BackendProjectViewSelection.dataSnapshotNodes(session: ClientProjectSession) =
    getNodes(session).filterIsInstance<ProjectViewNode<*>>().takeIf { it.isNotEmpty() }

  /**
   * Tries, in order, the node value as a file-system item, the containing file of a PSI element,
   * and the item found for the node's virtual file.
   */
  private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
    (node.value as? PsiFileSystemItem)?.let { return it }
    // a PSI element resolves to its containing file, if it has one
    val element = node.value as? PsiElement
    element?.containingFile?.let { return it }
    // Only a ProjectViewNode supplies a virtual file here; any other node ends with null.
    val file = (node as? ProjectViewNode<*>)?.virtualFile ?: return null
    return PsiUtilCore.findFileSystemItem(node.project, file)
  }
}
