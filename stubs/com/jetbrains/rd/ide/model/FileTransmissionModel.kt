// Stand-in for the protocol's file transmission model (generated style): files sent by the host and files fetched from the frontend.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.UUID

data class FileTransmissionRequest(val name: String, val uuid: UUID)

class FileTransmissionModel {
  /** Files the host has sent, for the frontend to take. */
  val sentFiles = ViewableMap<FileTransmissionRequest, ByteArray>()

  /** The host fetches a file the frontend has prepared. */
  val fetchFile = RdCall<FileTransmissionRequest, ByteArray?>()
}

val IProtocol.fileTransmissionModel: FileTransmissionModel
  get() = getOrCreateExtension(FileTransmissionModel::class) { FileTransmissionModel() }
