/*
 * Drives backend hosts through the client's sessions and prints what reaches the protocol models.
 * The steps cover a selected editor's structure view, project-view tree edits, an action update,
 * an account login and highlighter changes in a markup model. fillProjectView runs from main
 * before the client attaches and seeds the project view with src holding Main.kt. The steps run
 * inside with on the app session's protocol, so fileStructureModel, projectViewTreeModels,
 * asyncActionModel, jbaInfoModel and markupHostModel are that protocol's models.
 */
package com.jetbrains.rdserver.example

import com.intellij.ide.projectView.*
import com.intellij.ide.structureView.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey as key
import com.intellij.openapi.editor.impl.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiUtilCore
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.codeWithMe.jba.AccountServerStandIn
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdserver.daemon.*
import com.jetbrains.rdserver.daemon.syntax.*
import com.jetbrains.rdserver.jba.*
import com.jetbrains.rdserver.projectView.*
import kotlinx.coroutines.*
import java.io.File
import javax.swing.tree.DefaultMutableTreeNode as Node
import javax.swing.tree.TreePath

/**
 * A fixed structure element with its text and child elements, used to build the tree the structure
 * view step selects.
 */
private class El(override val presentableText: String, vararg kids: El) : StructureViewTreeElement {
  override val children = arrayOf<StructureViewTreeElement>(*kids)
}

/** What the host's project view shows once the project is open: src with Main.kt. */
fun fillProjectView(project: Project) {
  // mkdirs creates src under the base path if it is missing.
  val src = File(project.basePath, "src").apply { mkdirs() }
  // Each tree node holds a project-view node for the file's PSI item.
  fun node(file: File) = Node(object : ProjectViewNode<Any?>(project, PsiUtilCore.findFileSystemItem(project, VirtualFile(file))) {})
  (ProjectView.getInstance(project).treeModel.root as Node).add(node(src).apply { add(node(File(src, "Main.kt").apply { writeText("") })) })
}

fun exampleSessionAndStructureSteps(host: ExampleHost) = with(host.appSession.protocol) {
  val (app, session) = host.appSession to host.projectSession
  step("structure view") {
    // A root with two children: class A, with child a, and B. The root's empty text never reaches
    // the frontend, because modelOf maps only the root's children.
    val view = object : StructureView { override val treeModel = object : StructureViewModel { override val root = El("", El("class A", El("a")), El("B")) } }
    // Selecting this editor in the client's session is what BackendFileStructureHost.bindWithModel
    // observes through selectedEditorFlow.
    FileEditorManager.getInstance(session).setSelectedEditor(object : FileEditor {
      override val name = "A.kt"; override val file = null; override val structureViewBuilder = StructureViewBuilder { _, _ -> view }
    })
    // Gives the host's collector time to build and send the model; nothing waits on an event, so
    // the map is simply read after the pause.
    Thread.sleep(300)
    // The entry is named A.kt because file is null and modelOf falls back to the editor name; its
    // nodes are class A, holding a, and B.
    fileStructureModel.structures.values
  }
  step("project view: insert notes.txt, rename it todo.txt, remove build") {
    val tree = ProjectView.getInstance(host.project).treeModel
    val (root, notes, build) = Triple(tree.root as Node, Node("notes.txt"), Node("build"))
    tree.insertNodeInto(build, root, 1)
    tree.insertNodeInto(notes, root, 2)
    tree.valueForPathChanged(TreePath(notes.path), "todo.txt")
    tree.removeNodeFromParent(build)
    // Waits until the binding reports the frontend model ready; the !! fails the step if the
    // session has no binding.
    runBlocking { BackendProjectViewPaneBinding.getInstance(session)!!.waitForModelReady() }
    val model = projectViewTreeModels.projects.getValue(host.project.rdProjectId)
    // Maps each node's text to its children's texts, with null for a child id missing from nodes;
    // when two nodes share a text, the last one wins.
    model.nodes.values.associate { n -> n.text to n.children.map { model.nodes[it]?.text } }
  }
  step("action update") {
    ActionManager.getInstance().registerAction("Hi", object : AnAction("Say Hi") { override fun actionPerformed(e: AnActionEvent) {} })
    // Say Hi is the template text that the backend's update starts from.
    runBlocking { asyncActionModel.updateAction.startSuspending(AsyncActionUpdateRequest("Hi", "menu", 1)) }
  }
  step("account") {
    // AccountServerStandIn serves a user with id 42 and a token on jbaInfoModel before the host
    // logs in.
    AccountServerStandIn(JbaUser("42", "jdoe", "jd@x.org", null), "token").serve(jbaInfoModel)
    val jba = BackendJbaInfoModelHost.getInstance(app)
    // Collected in order: the login result, the id token after login, and the licenses for XX.
    runBlocking { listOf(jba.performLogin(LoginMode.BROWSER, null), jba.idToken.value, jba.getAvailableLicenses("XX")) }
  }
  step("highlighter diff") {
    // A markup model over val a = 1. The highlighter over 0 to 3 covers val and gets KEYWORD, and
    // the one over 8 to 9 covers the 1.
    val markup = DocumentMarkupModel.forDocument(DocumentImpl("val a = 1"), host.project, true)!!
    markup.addRangeHighlighter(0, 3).textAttributesKeys = arrayOf(key("KEYWORD"))
    val number = markup.addRangeHighlighter(8, 9)
    val contributor = BackendMarkupHost.getInstance(app).getContributor(markup.document, host.project)!!
    // recoverMarkupState runs before and after the number highlighter gets NUMBER, so the last
    // markup's highlighters show the state after the second call.
    contributor.recoverMarkupState()
    number.textAttributesKeys = arrayOf(key("NUMBER"))
    contributor.recoverMarkupState()
    markupHostModel.markups.values.last().highlighters
  }
}
