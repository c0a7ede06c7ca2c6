// Stand-in for the host platform's Compressor: Zip writes a real zip file.
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class Compressor : Closeable {
  abstract fun addFile(entryName: String, content: ByteArray)

  fun addFile(entryName: String, file: File) = addFile(entryName, file.readBytes())

  /** Adds every file under [directory], named [prefix]/its relative path. */
  fun addDirectory(prefix: String, directory: File) {
    directory.walkTopDown().filter { it.isFile }.forEach {
      addFile("$prefix/${it.relativeTo(directory).invariantSeparatorsPath}", it)
    }
  }

  class Zip(file: File) : Compressor() {
    private val out = ZipOutputStream(FileOutputStream(file))

    override fun addFile(entryName: String, content: ByteArray) {
      out.putNextEntry(ZipEntry(entryName))
      out.write(content)
      out.closeEntry()
    }

    override fun close() = out.close()
  }
}
