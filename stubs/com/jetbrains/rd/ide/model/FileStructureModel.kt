// Stand-in for the protocol's file structure model (generated style): the selected file's structure tree per project.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdStructureNode(val text: String, val children: List<RdStructureNode>)

data class RdStructureModel(val fileName: String?, val nodes: List<RdStructureNode>)

class FileStructureModel {
  val structures = ViewableMap<RdProjectId, RdStructureModel>()
}

val IProtocol.fileStructureModel: FileStructureModel get() = getOrCreateExtension(FileStructureModel::class) { FileStructureModel() }
