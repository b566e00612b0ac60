package com.garrelia.core.media

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request

// A small loopback HTTP proxy that fetches media through OkHttp.
//
// Each URL is registered under a random 128-bit token. The proxy path is
// `/<token>/<filename>`. GET and HEAD are supported; the client's Range header
// is passed upstream, a fixed set of response headers is forwarded back, and
// the body streams through unchanged.
class StreamProxy(private val client: OkHttpClient) : Closeable {
    /**
     * Port 0 lets the system choose a free port, and binding to loopback keeps the proxy
     * unreachable from other hosts.
     */
    private val serverSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val urlsByToken = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    @Volatile private var closed = false

    init {
        Thread(::acceptLoop, "Calibre Reader stream proxy").apply { isDaemon = true; start() }
    }

    /** Loopback port of the proxy. */
    val port: Int get() = serverSocket.localPort

    /**
     * Registers [url] under a random token and returns its loopback proxy URL.
     * The file name of [url] is kept at the end of the path.
     */
    fun createProxyUrl(url: String): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        // 16 random bytes become 32 lowercase hex characters, and each byte always yields exactly
        // two.
        val token = bytes.joinToString("") { "%02x".format(it) }
        urlsByToken[token] = url
        val fileName = url.substringBefore('?').substringAfterLast('/').ifEmpty { "media" }
        // Decoding first keeps an already percent-encoded name from being encoded twice.
        // URLEncoder writes spaces as '+', which a path does not read as a space.
        val safeName = URLEncoder.encode(URLDecoder.decode(fileName, "UTF-8"), "UTF-8")
            .replace("+", "%20")
        return "http://127.0.0.1:$port/$token/$safeName"
    }

    override fun close() {
        closed = true
        runCatching { serverSocket.close() }
        urlsByToken.clear()
    }

    private fun acceptLoop() {
        while (!closed) {
            // Once close() shuts the socket, accept() throws, and that ends the loop.
            val socket = runCatching { serverSocket.accept() }.getOrNull() ?: break
            // One thread serves each connection and closes the socket after a single response,
            // which matches the "Connection: close" header.
            Thread({ socket.use { handleConnection(it) } }, "Calibre Reader stream")
                .apply { isDaemon = true; start() }
        }
    }

    private fun handleConnection(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val out = socket.getOutputStream()

        val requestLine = readLine(input) ?: return
        val parts = requestLine.split(' ')
        val method = parts.getOrNull(0)?.uppercase() ?: return
        val path = parts.getOrNull(1) ?: return

        // Read the request headers (names lower-cased).
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            val idx = line.indexOf(':')
            if (idx > 0) headers[line.substring(0, idx).trim().lowercase()] = line.substring(idx + 1).trim()
        }

        // The request path is `/<token>/<filename>`; the token is the first segment.
        val token = path.removePrefix("/").substringBefore('/')
        val url = urlsByToken[token]
        // An unknown token gets 404 whatever the method.
        if (url == null || (method != "GET" && method != "HEAD")) {
            writeResponseHead(out, if (url == null) "404 Not Found" else "405 Method Not Allowed", emptyMap())
            return
        }

        val request = Request.Builder().url(url).apply {
            if (method == "HEAD") head()
            headers["range"]?.let { header("Range", it) }
            // Without this, OkHttp asks for gzip and unpacks it itself. The byte offsets would
            // then no longer match Content-Length and Content-Range.
            header("Accept-Encoding", "identity")
        }.build()

        val response = runCatching { client.newCall(request).execute() }.getOrNull()
        if (response == null) {
            writeResponseHead(out, "502 Bad Gateway", emptyMap())
            return
        }
        response.use {
            // Forward a fixed set of upstream response headers.
            val wanted = listOf(
                "Content-Type", "Content-Length", "Content-Range",
                "Accept-Ranges", "Last-Modified", "ETag",
            )
            val forwarded = wanted.mapNotNull { n -> it.header(n)?.let { v -> n to v } }.toMap()
            // HTTP/2 responses carry an empty reason phrase, but the status line needs one.
            val phrase = it.message.ifEmpty { if (it.isSuccessful) "OK" else "Error" }
            writeResponseHead(out, "${it.code} $phrase", forwarded)

            if (method == "GET") {
                it.body?.byteStream()?.use { body ->
                    runCatching { body.copyTo(out, 65536) }
                }
            }
            runCatching { out.flush() }
        }
    }

    private fun writeResponseHead(out: OutputStream, status: String, headers: Map<String, String>) {
        val sb = StringBuilder("HTTP/1.1 $status\r\n")
        for ((k, v) in headers) sb.append("$k: $v\r\n")
        sb.append("Connection: close\r\n\r\n")
        runCatching {
            out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
            out.flush()
        }
    }

    /**
     * Read a single LF-terminated line (trailing CR removed). Returns null at EOF
     * with nothing read, or when the line is too long.
     */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString(Charsets.ISO_8859_1)
            if (b == '\n'.code) {
                val s = buf.toString(Charsets.ISO_8859_1)
                return s.trimEnd('\r')
            }
            // Lines over 16 KiB abort the request.
            if (buf.size() > 16 * 1024) return null
            buf.write(b)
        }
    }

}
