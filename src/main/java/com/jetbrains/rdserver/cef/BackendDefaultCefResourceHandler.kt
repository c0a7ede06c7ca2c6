/*
 * Serves CEF browser resource requests by fetching them through a java.net.URLConnection.
 * processRequest must run first: it opens the connection into the shared connection field, copies
 * the request headers, method and body, then calls Continue. CEF then calls getResponseHeaders to
 * copy the headers, status, MIME type and length, and calls readResponse repeatedly to stream the
 * body, while cancel closes the input stream. The companion builds log message text from a table
 * parsed at class load and caches each result.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

internal class BackendDefaultCefResourceHandler : CefResourceHandler {
  /**
   * Set only by processRequest; getResponseHeaders and readResponse assume it is initialized, and
   * only cancel checks.
   */
  private lateinit var connection: URLConnection

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      // openConnection does not connect yet, so request properties and the method can still be set
      // below.
      connection = URL(request.url).openConnection()
      connection.apply {
        val headers = HashMap<String, String>()
        request.getHeaderMap(headers)
        for ((key, value) in headers) {
          setRequestProperty(key, value)
        }
        if (this is HttpURLConnection) {
          // A 3xx response is handed to CEF as it is rather than followed here.
          instanceFollowRedirects = false
          setRequestMethod(request.method)
          // When asByteArray yields null no body is written; writing the body sends the request.
          asByteArray(request.postData)?.let { postData ->
            doOutput = true
            outputStream.buffered().use {
              it.write(postData)
            }
          }
        }
      }
    }
    catch (e: IOException) {
      LOG.debug(decrypt(-624861811, 624864634, 127018737944141L.toInt()) + request.url, e)
      // Declines the request without calling Continue.
      return false
    }
    // Tells CEF the response headers can now be read.
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    // HttpURLConnection reports the status line under a null key, which is skipped; repeated
    // values are joined with ", ", so two values a and b become "a, b".
    for ((key, valueList) in connection.headerFields) {
      if (key != null) {
        response.setHeaderByName(key, valueList.joinToString(), true)
      }
    }
    // Non-HTTP connections such as file URLs report 200, and an HTTP status that cannot be read
    // becomes -1.
    response.status = (connection as? HttpURLConnection)?.let {
      try {
        it.responseCode
      }
      catch (e: IOException) {
        LOG.debug(decrypt(2046308, 2032334, 87033219326635L.toInt()), e)
        -1
      }
    } ?: HttpURLConnection.HTTP_OK
    // method 'getContentType' should be annotated with '@Nullable'
    response.mimeType = connection.contentType?.substringBefore(';')
    // contentLength is -1 when the length is unknown and is passed on unchanged.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    // errorStream is non-null only for error statuses, so error bodies are streamed instead of
    // inputStream throwing; each call fills dataOut from offset 0 with at most bytesToRead bytes.
    val read = try {
      ((connection as? HttpURLConnection)?.errorStream ?: connection.inputStream).read(dataOut, 0, bytesToRead)
    }
    catch (e: IOException) {
      LOG.debug(decrypt(-448129786, 448121359, 70325346373324L.toInt()), e)
      -1
    }
    // A result of 0 or -1, whether end of stream or failure, returns false and ends the response.
    if (read > 0) {
      bytesRead.set(read)
      return true
    } else {
      return false
    }
  }

  override fun cancel() {
    // cancel can arrive before processRequest has assigned the connection.
    if (!::connection.isInitialized) {
      return
    }
    try {
      connection.inputStream.close()
    } catch(_: IOException) {
      // do nothing
    }
  }

  private companion object {
    // per-position masks applied to every chunk of the string table
    private val CHUNK_MASK = intArrayOf(92, 39, 52, 96, 121, 8, 20)

    // offsets selected by the first character of an encrypted string
    private val SHIFT_TABLE = intArrayOf(
      34, 208, 130, 167, 224, 29, 66, 64, 179, 133, 139, 213, 192, 203, 93, 27,
      156, 225, 197, 218, 230, 31, 255, 164, 43, 54, 18, 38, 78, 81, 5, 157,
      76, 236, 163, 221, 206, 15, 118, 170, 217, 212, 193, 57, 171, 28, 74, 56,
      95, 3, 126, 161, 253, 53, 2, 35, 13, 173, 109, 51, 185, 85, 124, 42,
      233, 86, 249, 150, 200, 48, 251, 105, 68, 125, 140, 127, 94, 252, 152, 102,
      186, 10, 16, 228, 158, 172, 12, 239, 148, 188, 184, 131, 136, 254, 70, 71,
      111, 25, 242, 211, 41, 154, 151, 220, 166, 137, 176, 8, 77, 141, 113, 199,
      89, 30, 112, 19, 14, 37, 229, 84, 99, 134, 98, 222, 23, 195, 146, 226,
      209, 153, 87, 46, 177, 122, 162, 201, 245, 204, 73, 100, 129, 219, 9, 1,
      247, 147, 135, 234, 47, 191, 83, 123, 223, 168, 248, 196, 40, 116, 169, 241,
      0, 181, 67, 231, 82, 143, 63, 69, 238, 246, 61, 243, 60, 182, 24, 22,
      142, 26, 4, 240, 120, 119, 39, 45, 144, 175, 33, 75, 79, 227, 96, 174,
      155, 237, 159, 235, 6, 189, 50, 32, 190, 21, 59, 216, 165, 20, 202, 92,
      62, 132, 104, 55, 65, 114, 106, 214, 80, 36, 128, 58, 198, 49, 72, 115,
      180, 178, 17, 210, 250, 145, 117, 88, 149, 187, 205, 52, 183, 44, 110, 207,
      97, 103, 215, 232, 194, 101, 121, 244, 91, 7, 90, 138, 108, 11, 107, 160
    )

    /**
     * Holds the entries parsed in init, 16 slots in all.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Caches each decrypt result per slot so it is computed once.
     */
    private val decryptedStrings: Array<String?>

    init {
      // each data segment holds chunks; every chunk after the first is preceded by its length
      val strings = arrayOfNulls<String>(16)
      var count = 0
      // Each triple gives the data, the first chunk's length, and a key combined per position with
      // CHUNK_MASK.
      for ((data, firstLength, key) in listOf(Triple("", 7, 16), Triple("", 8, 37))) {
        var length = firstLength
        var pos = -1
        while (data.isNotEmpty()) {
          pos++
          val chars = data.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor CHUNK_MASK[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= data.length) break
          // The character after a chunk gives, as its code, the length of the next chunk.
          length = data[pos].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(16)
    }

    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // The slot comes from index, key and 0x1bc5, masked to 16 bits.
      val slot = (index xor key xor 0x1bc5) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Subtraction wraps into 0..255; for example a low byte of 10 and a shift of 34 gives -24,
      // which becomes 232.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and mixes in the just-decoded character, so
          // each even position depends on the even positions before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return the stored string.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

}
