// Stand-in for the split-mode platform's file transmission: whole files through the protocol's transmission model.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.fileTransmissionModel
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

class FileTransmissionService(private val model: FileTransmissionModel) {
  constructor(protocol: IProtocol) : this(protocol.fileTransmissionModel)

  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    CompletableFuture.supplyAsync { model.sentFiles[request] = file.readBytes() }

  /** Fetches the file the frontend prepared under [request] into [target]. */
  suspend fun receiveFile(request: FileTransmissionRequest, target: File): File {
    val content = model.fetchFile.startSuspending(request) ?: throw LogTransmissionException("No file ${request.name} on the other side")
    target.writeBytes(content)
    return target
  }
}

class LogTransmissionException(message: String) : Exception(message)

/** Deletes this temporary file or directory with everything in it. */
fun Path.deleteTempDirectory() {
  if (Files.exists(this)) toFile().deleteRecursively()
}
