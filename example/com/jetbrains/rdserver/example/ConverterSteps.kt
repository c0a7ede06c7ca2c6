package com.jetbrains.rdserver.example

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import com.jetbrains.rdserver.ui.converters.*
import java.io.File
import javax.swing.*

fun exampleConverterSteps(host: ExampleHost) {
  val project = host.project
  step("project view data") {
    ModuleManager.getInstance(project).newModule("app", File(project.basePath))
    val src = File(project.basePath, "src").apply { mkdirs() }
    val nodes = listOf(File(src, "Main.kt").apply { writeText("") }, src).map { object : ProjectViewNode<Any?>(project, PsiUtilCore.findFileSystemItem(project, VirtualFile(it))) {} }
    val snapshot = DataMap().apply {
      this[BackendDataKeys.PROJECT_SESSION] = host.projectSession
      this[BackendDataKeys.PROJECT_VIEW_SELECTION] = BackendProjectViewSelection(nodes)
    }
    val data = DataMap().apply { BackendProjectViewDataProvider().dataSnapshot(this, snapshot) }
    "${data[PlatformDataKeys.VIRTUAL_FILE_ARRAY]!!.map { it.name }}, paste to ${data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT]}, " +
    "${data[PlatformCoreDataKeys.MODULE]}, copy: ${data[PlatformDataKeys.COPY_PROVIDER]}"
  }

  val options = TrackOptions(host.appSession, conversionContext = BeConversionContext.POPUP)
  step("new-item popup: Down Down Enter") {
    val names = JList(arrayOf("Class", "Interface", "Enum")).apply { selectedIndex = 1 }
    var applied = ""
    val model = toBeModel(NewItemSimplePopupPanel().apply { add(names); applyAction = Consumer { applied = names.selectedValue } }, options, host.lifetime) as BeGrid
    for (key in listOf("DOWN", "DOWN", "ENTER")) {
      model.items[0].customShortcuts.filter { KeyStroke.getKeyStroke(key).toString() in it.keys }.forEach { it.action.fire(Unit) }
    }
    "${model.items.map { it.javaClass.simpleName }}, applied '$applied'"
  }

  step("combo box") { JComboBox<Any>().toBeModel(options, host.lifetime) }

  step("Lux console") {
    val console = LanguageConsoleImpl(project)
    val adapter = LuxComponentAdapter(console, host.appSession)
    val binder = LuxBackendLocalBinder.EP_NAME.findFirstSafe { it.accept(console, adapter) != LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT }!!
    val info = binder.bind(host.lifetime, console, adapter)!!
    "${binder.javaClass.simpleName}: ${binder.accept(console, adapter)}, host=${info.hostComponent.javaClass.simpleName}, suppressed=${(console.editor as EditorImpl).isPaintingSuppressed}"
  }
}
