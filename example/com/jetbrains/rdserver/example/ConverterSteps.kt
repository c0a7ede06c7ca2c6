/*
 * Drives backend UI converters and action data through four steps. In the first, a module and an
 * action are registered, two nodes are selected in the frontend's project-view model, and the
 * backend is asked to update the action; the action's text reports the data it saw. The popup and
 * combo steps share one TrackOptions in the popup conversion context. The last step binds a Lux
 * console through the first local binder that accepts it.
 */
package com.jetbrains.rdserver.example

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.module.ModuleManager
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.asyncActionModel
import com.jetbrains.rd.ide.model.projectViewTreeModels
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.ui.converters.*
import kotlinx.coroutines.runBlocking
import java.io.File
import javax.swing.*

fun exampleConverterSteps(host: ExampleHost) {
  val project = host.project
  step("project view data: the client selects Main.kt and src") {
    // Gives the project a module rooted at its base path, which the action's text then reports
    // through MODULE.
    ModuleManager.getInstance(project).newModule("app", File(project.basePath))
    ActionManager.getInstance().registerAction("ShowSelection", object : AnAction() {
      override fun update(e: AnActionEvent) {
        val data = e.dataContext
        // The update writes the data it sees into the presentation text, which is how the step
        // observes the backend's data context. The !! makes the update throw if no file array is
        // present.
        e.presentation.text = "${PlatformDataKeys.VIRTUAL_FILE_ARRAY.getData(data)!!.map { it.name }}, " +
          "paste to ${LangDataKeys.PASTE_TARGET_PSI_ELEMENT.getData(data)}, ${PlatformCoreDataKeys.MODULE.getData(data)}, " +
          "copy: ${PlatformDataKeys.COPY_PROVIDER.getData(data)}"
      }

      override fun actionPerformed(e: AnActionEvent) {}
    })
    val frontend = host.appSession.protocol.projectViewTreeModels.projects.getValue(project.rdProjectId)
    // Each name becomes the key of the first frontend node whose text ends with a colon and that
    // name, keeping the order Main.kt then src; first throws if no node matches.
    frontend.selection.set(listOf("Main.kt", "src").map { name -> frontend.nodes.entries.first { it.value.text.endsWith(":$name") }.key })
    // projectId lets the backend's dataContextOf find this project's session and selection; with
    // no matching session the context is empty and the !! in update fails.
    val request = AsyncActionUpdateRequest("ShowSelection", "projectView", 1, projectId = project.rdProjectId)
    // The !! fails the step if the backend answers null.
    runBlocking { host.appSession.protocol.asyncActionModel.updateAction.startSuspending(request)!!.text }
  }

  // One set of options shared by the popup and combo box conversions.
  val options = TrackOptions(host.appSession, conversionContext = BeConversionContext.POPUP)
  step("new-item popup: Down Down Enter") {
    // Starts on Interface at index 1, so two Down presses and Enter show whether the selection
    // moves and what applyAction then reads.
    val names = JList(arrayOf("Class", "Interface", "Enum")).apply { selectedIndex = 1 }
    var applied = ""
    // applyAction records the list's selected value when the popup applies. The cast fails if the
    // converter returns a model other than BeGrid.
    val model = toBeModel(NewItemSimplePopupPanel().apply { add(names); applyAction = Consumer { applied = names.selectedValue } }, options, host.lifetime) as BeGrid
    for (key in listOf("DOWN", "DOWN", "ENTER")) {
      // For each key in order, fires every custom shortcut of the first grid item whose keys
      // contain that stroke.
      model.items[0].customShortcuts.filter { KeyStroke.getKeyStroke(key).toString() in it.keys }.forEach { it.action.fire(Unit) }
    }
    "${model.items.map { it.javaClass.simpleName }}, applied '$applied'"
  }

  step("combo box") { JComboBox<Any>().toBeModel(options, host.lifetime) }

  step("Lux console") {
    val console = LanguageConsoleImpl(project)
    val adapter = LuxComponentAdapter(console, host.appSession)
    // Takes the first binder whose accept answer is anything but DO_NOT_ACCEPT; the !! fails the
    // step if there is none.
    val binder = LuxBackendLocalBinder.EP_NAME.findFirstSafe { it.accept(console, adapter) != LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT }!!
    // A null from bind fails the step. The printed line calls accept again after binding and shows
    // whether painting of the console's editor is suppressed.
    val info = binder.bind(host.lifetime, console, adapter)!!
    "${binder.javaClass.simpleName}: ${binder.accept(console, adapter)}, host=${info.hostComponent.javaClass.simpleName}, suppressed=${(console.editor as EditorImpl).isPaintingSuppressed}"
  }
}
