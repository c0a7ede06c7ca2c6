package com.jetbrains.rdserver.example

import com.intellij.ide.structureView.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey as key
import com.intellij.openapi.editor.impl.*
import com.intellij.openapi.fileEditor.*
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.codeWithMe.jba.AccountServerStandIn
import com.jetbrains.rdserver.daemon.*
import com.jetbrains.rdserver.daemon.syntax.*
import com.jetbrains.rdserver.jba.*
import com.jetbrains.rdserver.projectView.*
import kotlinx.coroutines.*
import javax.swing.tree.DefaultMutableTreeNode as Node
import javax.swing.tree.DefaultTreeModel

private class El(override val presentableText: String, vararg kids: El) : StructureViewTreeElement {
  override val children = arrayOf<StructureViewTreeElement>(*kids)
}

fun exampleSessionAndStructureSteps(host: ExampleHost) = with(host.appSession.protocol) {
  val (app, session) = host.appSession to host.projectSession
  step("structure view") {
    val view = object : StructureView { override val treeModel = object : StructureViewModel { override val root = El("", El("class A", El("a")), El("B")) } }
    FileEditorManager.getInstance(session).setSelectedEditor(object : FileEditor {
      override val name = "A.kt"; override val file = null; override val structureViewBuilder = StructureViewBuilder { _, _ -> view }
    })
    Thread.sleep(300)
    fileStructureModel.structures.values
  }
  step("project view") {
    val (src, tree, model) = Triple(Node("src"), DefaultTreeModel(Node("demo")), ProjectViewTreeModel())
    tree.insertNodeInto(src, tree.root as Node, 0)
    val binding = BackendProjectViewPaneBinding(host.lifetime, tree, model)
    runBlocking { binding.waitForModelReady() }
    tree.insertNodeInto(Node("Main.kt"), src, 0)
    runBlocking { binding.waitForModelReady() }
    model.nodes.values.associate { n -> n.text to n.children.map { model.nodes[it]?.text } }
  }
  step("action update") {
    ActionManager.getInstance().registerAction("Hi", object : AnAction("Say Hi") { override fun actionPerformed(e: AnActionEvent) {} })
    runBlocking { asyncActionModel.updateAction.startSuspending(AsyncActionUpdateRequest("Hi", "menu", 1)) }
  }
  step("account") {
    AccountServerStandIn(JbaUser("42", "jdoe", "jd@x.org", null), "token").serve(jbaInfoModel)
    val jba = BackendJbaInfoModelHost.getInstance(app)
    runBlocking { listOf(jba.performLogin(LoginMode.BROWSER, null), jba.idToken.value, jba.getAvailableLicenses("XX")) }
  }
  step("highlighter diff") {
    val markup = DocumentMarkupModel.forDocument(DocumentImpl("val a = 1"), host.project, true)!!
    markup.addRangeHighlighter(0, 3).textAttributesKeys = arrayOf(key("KEYWORD"))
    val number = markup.addRangeHighlighter(8, 9)
    val contributor = BackendMarkupHost.getInstance(app).getContributor(markup.document, host.project)!!
    contributor.recoverMarkupState()
    number.textAttributesKeys = arrayOf(key("NUMBER"))
    contributor.recoverMarkupState()
    markupHostModel.markups.values.last().highlighters
  }
}
