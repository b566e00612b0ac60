package com.garrelia.desktop

import com.garrelia.core.reader.FormSession
import com.garrelia.core.reader.PdfFormResourceServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Loopback HTTP server for the PDF form page, bridging it to [FormSession].
 *
 * Requests must carry a loopback `Host` header and the `calibreform` cookie, which is set
 * when `/PDFForm/index.html?key=<token>` is loaded. The page talks over:
 *
 *  - `POST /form/message`: a message from the page, handed to [FormSession].
 *  - `POST /form/answer`: `{"id", …}` answering an earlier form call.
 *  - `/form/ask`: 20 s long poll, answered `200` with a form call `{"id", "what", "args"}`,
 *    `204` on timeout, `403` once another page has taken over and `410` after close.
 *
 * Every other path is served from the document's form resources with `Cache-Control: no-store`.
 */
class PdfFormServer(private val document: File, private val waitMillis: Long = 30_000) : AutoCloseable {

    private val token: String
    private val server: HttpServer
    val port: Int
        get() = server.address.port

    /** URL of the form page, carrying the access key. */
    val url: String
        get() = "http://127.0.0.1:$port/PDFForm/index.html?key=$token"

    private val messageQueue: java.util.concurrent.LinkedBlockingDeque<String> = LinkedBlockingDeque()

    //Form calls waiting for their answer, by request id.
    private val pendingAnswers: java.util.concurrent.ConcurrentHashMap<Int, CompletableDeferred<String>> = ConcurrentHashMap()

    private val requestCounter: AtomicInteger = AtomicInteger()

    @Volatile
    private var closed: Boolean = false

    //The page currently allowed to use `/form/`; pages seen before it are refused.
    @Volatile
    private var currentPage: String? = null
    private val seenPages: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val pageSource: FormSession

    init {
        // 32 hex characters; the same value is the URL key and the cookie value.
        this.token = UUID.randomUUID().toString().replace("-", "")
        // Port 0 lets the system pick a free port, bound to loopback only.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        this.pageSource = FormSession(document, addr@ { what, args ->
            val id = requestCounter.incrementAndGet()
            val answer = CompletableDeferred<String>()
            pendingAnswers[id] = answer
            val call = buildJsonObject {
                put("id", id)
                put("what", what)
                putJsonArray("args") { for (arg in args) add(arg) }
            }
            val callJson = call.toString()
            messageQueue.put(callJson)
            // An unanswered call yields "" after waitMillis. The finally drops its waiter and its
            // queued JSON, so a late page never receives a call nobody awaits.
            return@addr try {
                withTimeoutOrNull(waitMillis) { answer.await() } ?: ""
            } finally {
                pendingAnswers.remove(id)
                messageQueue.remove(callJson)
            }
        })
        // Each long poll holds a thread for up to 20 s, so the pool grows as needed. Daemon
        // threads do not keep the JVM alive.
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "pdf-form").apply { isDaemon = true } }
        server.createContext("/", this::handleRequest)
        server.start()
        servers[token] = this
    }

    private fun handleExchange(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host")
        // Only requests naming this loopback port in Host are served. Any other host name gets 403
        // before the cookie is checked.
        if (host != "127.0.0.1:$port" && host != "localhost:$port") {
            respond(exchange, 403)
            return
        }
        val path = exchange.requestURI.rawPath
        val cookies = exchange.requestHeaders["Cookie"] ?: emptyList()
        val hasKey = cookies.any { it.split(';').any { c -> c.trim() == "calibreform=$token" } }
        // Only an exact `key=<token>` query sets the cookie, and that request is served without
        // already having one.
        if (path == "/PDFForm/index.html" && exchange.requestURI.rawQuery == "key=$token") {
            exchange.responseHeaders.add("Set-Cookie", "calibreform=$token; Path=/; HttpOnly; SameSite=Strict")
        } else if (!hasKey) {
            respond(exchange, 403)
            return
        }
        val pageUuid = exchange.requestHeaders.getFirst("X-Calibre-Form-Page") ?: ""
        // Only `/form/` paths claim the page. A missing header counts as page "".
        if (path.startsWith("/form/") && !claimKey(pageUuid)) {
            respond(exchange, 403)
            return
        }
        if (exchange.requestMethod == "POST" && path == "/form/message") {
            val body = exchange.requestBody.readBytes()
            pageSource.onMessage(String(body, Charsets.UTF_8))
            respond(exchange, 204)
        } else if (exchange.requestMethod == "POST" && path == "/form/answer") {
            val body = String(exchange.requestBody.readBytes(), Charsets.UTF_8)
            // A body that is not JSON, or has no integer id, is dropped but still answered 204.
            val id = runCatching {
                val o = Json.parseToJsonElement(body).jsonObject
                (o["id"] as? JsonPrimitive)?.intOrNull
            }.getOrNull()
            // An id whose call already timed out is no longer present, so its late answer is
            // ignored.
            if (id != null) pendingAnswers[id]?.complete(body)
            respond(exchange, 204)
        } else if (path == "/form/ask") {
            val deadline = System.currentTimeMillis() + 20_000 //20 s long poll.
            var msg: String? = null
            // Polling in 250 ms steps means a close or a takeover ends a waiting poll within about
            // 250 ms.
            while (msg == null && !closed && currentPage == pageUuid && System.currentTimeMillis() < deadline) {
                msg = messageQueue.poll(250, TimeUnit.MILLISECONDS)
            }
            if (msg != null) respond(exchange, 200, "application/json", msg.toByteArray(Charsets.UTF_8))
            else if (closed) respond(exchange, 410) //The server is closed.
            else if (currentPage != pageUuid) respond(exchange, 403) //Another page has taken over.
            else respond(exchange, 204) //timeout → the page polls again
        } else {
            val resource = PdfFormResourceServer.serve(path, document)
            respond(exchange, resource.status, resource.contentType, resource.body)
        }
    }

    /**
     * Synchronized so checking and replacing currentPage happen as one step between concurrent
     * requests.
     */
    @Synchronized
    private fun claimKey(pageUuid: String): Boolean {
        if (pageUuid == currentPage) return true
        // Example: pages A then B claim; A is now in seenPages and gets 403 from then on.
        if (!seenPages.add(pageUuid)) return false//a page that was replaced may not come back.
        currentPage = pageUuid
        return true
    }

    private fun respond(exchange: HttpExchange, status: Int, contentType: String? = null, body: ByteArray? = null) {
        if (contentType != null) exchange.responseHeaders.add("Content-Type", contentType)
        exchange.responseHeaders.add("Cache-Control", "no-store")
        val data = body
        // A 204 must carry no body; length -1 tells HttpServer to send none.
        if (data == null || status == 204) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, data.size.toLong())
            exchange.responseBody.use { it.write(data) }
        }
    }

    companion object {
        private val servers: java.util.concurrent.ConcurrentHashMap<String, PdfFormServer> = ConcurrentHashMap()
    }

    override fun close() {
        closed = true
        servers.remove(token)
        server.stop(0)
    }

    /** Marks the server closed at once, so polls get `410`, and stops it 1.5 s later. */
    fun scheduleClose() {
        closed = true
        servers.remove(token)
        // Runs off the caller's thread, so scheduleClose returns at once.
        kotlin.concurrent.thread(name = "pdf-form-close", isDaemon = true, start = true) {
            Thread.sleep(1500)
            close()
        }
    }

    private fun handleRequest(exchange: HttpExchange) {
        // Errors are logged and answered 500 when no status was sent yet; the exchange is always
        // closed and the handler thread freed.
        runCatching { handleExchange(exchange) }.onFailure { e ->
            java.util.logging.Logger.getLogger(PdfFormServer::class.java.name)
                .log(java.util.logging.Level.WARNING, "PDF form request ${exchange.requestURI.rawPath} failed", e)
            if (exchange.responseCode == -1) runCatching { respond(exchange, 500) }
        }
        exchange.close()
    }
}
