/*
 * Runs four steps against the connected client session: per-client port validation beside a global
 * mapping, build events reaching the frontend's build model, a backend browser resource handler
 * fetching from a local HTTP server, and a query through the backend browser message router. Each
 * step goes through step, which prints whatever the block returns or how it failed. Only the build
 * step subscribes with the host's lifetime, so that subscription lasts until main terminates it.
 */
package com.jetbrains.rdserver.example

import com.intellij.build.*
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.*
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.codeWithMe.portForwarding.*
import com.jetbrains.rdserver.cef.*
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.cef.browser.*
import org.cef.callback.*
import org.cef.handler.*
import org.cef.misc.*
import org.cef.network.*
import java.io.File
import java.net.InetSocketAddress

fun exampleConnectionAndBrowserSteps(host: ExampleHost) {
  step("ports 9090, 8080 beside a global 8080") {
    val taken = listOf(ForwardedPort(PortConfiguration.Global, 8080, 18080))
    // Validates one per-client direct port for each of 9090 and 8080 against a taken list holding
    // a single Global entry with 8080 and 18080. The two results print in that order, so the
    // second shows how the same 8080 beside the global entry comes out.
    listOf(9090, 8080).map { ForwardedPortValidator.validatePort(taken, ForwardedPort(PortConfiguration.PerClient(PortDirectionType.DIRECT), it, it)) }
  }

  step("build events to frontend") {
    val got = ArrayList<BuildEventModel>()
    val p = host.project
    // The subscription is made before any event is fired, so got receives every event that reaches
    // the model. getOrPut creates the project's BuildModel if the frontend has none yet; BuildHost
    // fires into the same map entry.
    host.appSession.protocol.buildModels.projects.getOrPut(p.rdProjectId) { BuildModel() }.events.advise(host.lifetime) { got += it }
    val file = OpenFileDescriptor(p, VirtualFile(File(p.basePath, "Main.kt")), 3, 7)
    // A start, one error message and a failed finish, all under build id b1 and sent in that
    // order; got then lists what reached the frontend.
    listOf(StartBuildEventImpl(DefaultBuildDescriptor("b1", "demo", p.basePath, 0), "started"),
           MessageEventImpl("b1", MessageEvent.Kind.ERROR, "kotlin", "x?", null, FileNavigatable(p, file)),
           FinishBuildEventImpl("b1", null, 1, "failed", FailureResultImpl())).forEach { p.service<BuildViewManager>().onEvent("b1", it) }
    got
  }

  step("browser resource GET") {
    // Port 0 lets the system pick a free port, which is read back from server.address below.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") {
      it.responseHeaders.add("Content-Type", "text/plain; charset=ascii")
      // The declared length 5 matches the bytes of hello written to the body.
      it.sendResponseHeaders(200, 5)
      it.responseBody.use { out -> out.write("hello".toByteArray()) }
    }
    server.start()
    val h = BackendDefaultCefResourceHandler()
    // processRequest runs first; getResponseHeaders and readResponse then read the response it
    // fetched.
    h.processRequest(CefRequest("http://127.0.0.1:${server.address.port}/", "GET", emptyMap(), null)) {}
    val res = CefResponse().also { h.getResponseHeaders(it, IntRef(), StringRef()) }
    val buf = ByteArray(64)
    // Reads at most 64 bytes, and read holds the count, so only the bytes actually returned are
    // turned into text, e.g. 5 for hello.
    val read = IntRef().also { h.readResponse(buf, 64, it) {} }
    server.stop(0)
    "${res.status} ${res.mimeType} '${String(buf, 0, read.get())}'"
  }

  step("browser query ping") {
    val r = BackendCefMessageRouter(null)
    r.addHandler(object : CefMessageRouterHandler {
      // Claims every query by returning true and answers it with pong through the callback; the
      // parameter r here is the query text, shadowing the router r.
      override fun onQuery(b: CefBrowser, f: CefFrame, id: Long, r: String, p: Boolean, c: CefQueryCallback) = true.also { c.success("pong") }
      override fun onQueryCanceled(b: CefBrowser, f: CefFrame, id: Long) {}
    }, false)
    // A ping query from browser 1's main frame; the step prints what handleQuery returns.
    runBlocking { r.handleQuery(CefBrowser { 1 }, RdCefQuery(1, "ping", false, RdCefFrame("main", "about:blank"))) }
  }
}
