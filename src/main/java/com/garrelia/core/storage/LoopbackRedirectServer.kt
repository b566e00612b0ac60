/*
 * Validates a loopback http redirect address, binds a server socket for it, and serves the browser
 * callback that completes a sign-in. The constructor binds at once, so redirectUrl carries the
 * real port, which the system picks when the address names none. awaitRedirect polls accept until
 * a GET on the expected path arrives, answers it with a page from buildPage, and returns baseUrl
 * plus the request target. Calling close from another thread ends a pending awaitRedirect with a
 * CancellationException.
 */
package com.garrelia.core.storage

import com.garrelia.core.localization.Localizer
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** A local listener for an OAuth sign-in redirect. The redirect address is an http URL on a
 *  loopback host, so a listener on the callback port waits for the browser to arrive, returns a
 *  small "you can close this tab" page, and hands back the redirect URL. Requests for any other
 *  path get a 404 and the listener keeps waiting. Listens on loopback only. */
class LoopbackRedirectServer(redirect: String) : Closeable {
    private val path: String
    private val socket: ServerSocket
    private val baseUrl: String
    val redirectUrl: String

    init {
        val uri = runCatching { URI(redirect) }.getOrNull()
        val host = uri?.host
        // URI.getHost returns an IPv6 literal with its brackets, so "[::1]" is matched here as
        // written and stripped only when binding.
        if (uri == null || uri.scheme != "http" || host == null || host !in setOf("127.0.0.1", "localhost", "[::1]")) {
            throw StorageError.RefusedError(Localizer.localize("The redirect address is not valid."))
        }
        val rawPath = uri.rawPath ?: ""
        path = if (rawPath.isEmpty()) "/" else rawPath
        val port = if (uri.port > 0) uri.port else 0
        socket = try {
            ServerSocket(port, 8, InetAddress.getByName(if (host == "[::1]") "::1" else "127.0.0.1"))
        } catch (e: IOException) {
            throw StorageError.RefusedError(
                Localizer.localize(
                    "The sign-in could not wait for its answer: port %1\$@ is in use on this computer.",
                    port.toString(),
                )
            )
        }
        baseUrl = "http://$host:${socket.localPort}"
        redirectUrl = "$baseUrl$path"
    }

    /** Waits for the callback request; returns the full redirect URL (path plus query). */
    suspend fun awaitRedirect(timeoutMillis: Long): String = withContext(Dispatchers.IO) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        // A 200 ms accept timeout lets the loop recheck cancellation and the deadline, so the
        // timeout can overshoot by about that much.
        socket.soTimeout = 200
        while (true) {
            ensureActive()
            if (System.currentTimeMillis() > deadline) {
                throw StorageError.RefusedError(
                    Localizer.localize("The sign-in was not finished in time. Try again.")
                )
            }
            val client = try {
                socket.accept()
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: IOException) {
                // accept fails this way when close() shuts the socket, so a deliberate close reads
                // as cancellation rather than a network error.
                if (socket.isClosed) throw CancellationException("closed")
                throw StorageError.UnreachableError(e.message ?: e::class.simpleName.orEmpty())
            }
            val result = client.use { sock ->
                sock.soTimeout = 5000
                val reader = BufferedReader(
                    InputStreamReader(sock.getInputStream(), Charsets.ISO_8859_1), 8192
                )
                // ISO-8859-1 maps every byte to one char, so odd bytes never fail decoding; a read
                // failure gives an empty line, which later draws a 404.
                val firstLine = runCatching { reader.readLine() }.getOrNull().orEmpty()
                // Skip the headers up to the blank line.
                while (true) {
                    // A timeout or error while skipping headers just stops the skip.
                    val line = runCatching { reader.readLine() }.getOrNull() ?: break
                    if (line.isEmpty()) break
                }
                // For "GET /cb?code=x HTTP/1.1" the target is "/cb?code=x".
                val target = firstLine.split(' ').getOrNull(1).orEmpty()
                val out = sock.getOutputStream()
                // Only the path before the query must match; a null result keeps the loop waiting
                // for the real callback.
                if (!firstLine.startsWith("GET ") || target.substringBefore('?') != path) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .toByteArray(Charsets.UTF_8))
                    out.flush()
                    return@use null
                }
                val params = OAuthClient.parseQuery(target)
                // The page reports success only when a code arrived and no error parameter did;
                // the URL is returned either way for the caller to judge.
                val success = params.none { it.first == "error" } && params.any { it.first == "code" }
                val page = buildPage(success).toByteArray(Charsets.UTF_8)
                val head = StringBuilder()
                    .append("HTTP/1.1 200 OK\r\n")
                    .append("Content-Type: text/html; charset=utf-8\r\n")
                    .append("Content-Length: ${page.size}\r\n")
                    .append("Cache-Control: no-store\r\n")
                    .append("Connection: close\r\n\r\n")
                    .toString().toByteArray(Charsets.UTF_8)
                out.write(head)
                out.write(page)
                out.flush()
                "$baseUrl$target"
            }
            if (result != null) return@withContext result
        }
        // The loop ends only by return or throw, so this value is never produced.
        @Suppress("UNREACHABLE_CODE")
        ""
    }

    override fun close() {
        // Failures are ignored, so close can be called more than once.
        runCatching { socket.close() }
    }

    companion object {
        fun buildPage(success: Boolean): String {
            val heading = if (success) Localizer.localize("Signed in.") else Localizer.localize("Not signed in.")
            val body = Localizer.localize("You can close this tab and go back to Calibre Reader.")
            return "<!doctype html><html><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width\">" +
                "<title>Calibre Reader</title>" +
                "<style>body{font:17px -apple-system,system-ui,sans-serif;margin:15vh auto;" +
                "max-width:28em;padding:0 1em;text-align:center;color:#222;background:#fff}" +
                "@media(prefers-color-scheme:dark){body{color:#eee;background:#1c1c1e}}" +
                "h1{font-size:1.4em}</style></head><body>" +
                "<h1>${escapeHtml(heading)}</h1><p>${escapeHtml(body)}</p></body></html>"
        }

        /**
         * "&" is replaced first so the entities added afterwards are not escaped again.
         */
        private fun escapeHtml(s: String): String =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}
