/*
 * Checks that the resource handler proxies CEF requests over HTTP and hands back status, headers
 * and body. An in-process HttpServer echoes the method, the X-Test header and the request body,
 * and /moved answers 302 pointing to /echo. fetch calls processRequest, getResponseHeaders and
 * readResponse in that order. It returns either the status and Location, or the mime type, length
 * and body.
 */
package com.jetbrains.rdserver.cef

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.cef.misc.*
import org.cef.network.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class BackendDefaultCefResourceHandlerTest {
  // Port 0 lets the system pick a free port, which fetch reads back from server.address.
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/echo") {
      // The echoed body is the method, the X-Test value or null, a space, then the request body. A
      // GET without the header gives "GET null ", 9 bytes.
      val body = "${it.requestMethod} ${it.requestHeaders.getFirst("X-Test")} ".toByteArray() + it.requestBody.readBytes()
      it.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
      it.sendResponseHeaders(200, body.size.toLong())
      it.responseBody.use { out -> out.write(body) }
    }
    createContext("/moved") { it.responseHeaders.add("Location", "/echo"); it.sendResponseHeaders(302, -1); it.close() }
    start()
  }

  @AfterEach
  fun tearDown() = server.stop(0)

  private fun fetch(path: String, method: String = "GET", headers: Map<String, String> = emptyMap(), post: String? = null): List<Any?> {
    val handler = BackendDefaultCefResourceHandler()
    val request = CefRequest("http://127.0.0.1:${server.address.port}$path", method, headers, post?.let { CefPostData(listOf(it.toByteArray())) })
    assertTrue(handler.processRequest(request) {})
    val response = CefResponse()
    val length = IntRef()
    handler.getResponseHeaders(response, length, StringRef())
    if (response.status != 200) return listOf(response.status, response.getHeaderByName("Location"))
    val body = StringBuilder()
    // A 4-byte buffer forces several readResponse calls, checking that the chunks are joined. The
    // loop ends when readResponse returns false.
    val buffer = ByteArray(4)
    val read = IntRef()
    while (handler.readResponse(buffer, buffer.size, read) {}) body.append(String(buffer, 0, read.get()))
    return listOf(response.mimeType, length.get(), body.toString())
  }

  @Test
  fun `GET and POST are proxied`() {
    // The mime type comes back as text/plain without the charset parameter. The POST body "POST
    // null a=1" is 13 bytes.
    assertEquals(listOf("text/plain", 9, "GET null "), fetch("/echo"))
    assertEquals(listOf("text/plain", 13, "POST null a=1"), fetch("/echo", "POST", post = "a=1"))
  }

  @Test
  fun `headers out, statuses and redirects back`() {
    assertEquals("GET yes ", fetch("/echo", headers = mapOf("X-Test" to "yes"))[2])
    assertEquals(listOf(404, null), fetch("/missing"))
    // The redirect is not followed: the 302 and its Location reach the caller.
    assertEquals(listOf(302, "/echo"), fetch("/moved"))
  }
}
