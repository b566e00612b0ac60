/*
 * Implements a CloudDrive over WebDAV. Each operation builds an encoded URL under the base address
 * and goes through send(), which signs the request with the credentials. send() retries once with
 * Digest when a 401 brings a new challenge. Non-2xx statuses become StorageError values in
 * checkStatus. PROPFIND multistatus bodies are parsed by the DavParser companion into StorageItems
 * whose paths are relative to the base URL. cachedAuth and nonceCount are mutable state shared by
 * every call on one instance, and the public operations run on Dispatchers.IO.
 */
package com.garrelia.core.storage

import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.client.DigestChallenge
import com.garrelia.core.client.WebLoginSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import javax.xml.parsers.SAXParserFactory

/** CloudDrive sobre WebDAV. */
class WebDavClient(
    url: String,
    private val username: String,
    private val password: String,
    security: ConnectionSecurity,
) : CloudDrive {

    private val baseUrl = if (url.endsWith("/")) url else "$url/"
    private val client: OkHttpClient =
        CalibreTransport.helpers
            .applySecurity(security, baseUrl, OkHttpClient.Builder())
            .build()

    /**
     * Stays null until a 401 carries a parsable Digest challenge; until then requests carry Basic
     * credentials.
     */
    private var cachedAuth: DigestChallenge? = null
    /**
     * Counts signed requests under the current nonce. handleChallenge resets it to 0 and
     * addAuthHeader increments it before use, so the first Digest request sends 1.
     */
    private var nonceCount = 0

    /**
     * When both values are empty, no Authorization header is sent and challenges are ignored.
     */
    private val hasCredentials: Boolean
        get() = username.isNotEmpty() || password.isNotEmpty()

    /** Convierte una ruta lógica en URL del WebDAV. */
    private fun buildPath(path: String, trailingSlash: Boolean = false): String {
        // The path is normalized before splitting so the relative paths produced by DavParser and
        // the caller's paths map to the same URL.
        val normalized = PathUtils.normalize(path)
        // Empty segments are dropped and each segment is encoded on its own, so the separating
        // slashes survive, e.g. "/a/b" gives baseUrl + encoded "a" + "/" + encoded "b".
        val encoded = normalized.split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { encodeHref(it) }
        // The root gives an empty string and no slash is appended, so it resolves to baseUrl,
        // which already ends with "/".
        return baseUrl + encoded + if (trailingSlash && encoded.isNotEmpty()) "/" else ""
    }

    private fun encodeHref(path: String): String =
        WebLoginSupport.encodeQueryValue(path)

    private fun addAuthHeader(
        builder: Request.Builder,
        method: String,
        url: String,
    ): Request.Builder {
        // Credentials are attached only when the target URL shares an origin with baseUrl.
        if (!hasCredentials || !WebLoginSupport.sameOrigin(url, baseUrl)) return builder
        val challenge = cachedAuth
        if (challenge != null) {
            nonceCount++
            val uri = URI(url).rawPath.ifEmpty { "/" }
            builder.header(
                "Authorization",
                challenge.authorizationHeader(username, password, method, uri, nonceCount),
            )
        } else {
            // Basic value: Base64 of "username:password" in UTF-8.
            val encoded = Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
            builder.header("Authorization", "Basic $encoded")
        }
        return builder
    }

    private fun handleChallenge(response: Response): Boolean {
        if (!hasCredentials) return false
        val challenge = DigestChallenge.parse(response.header("WWW-Authenticate")) ?: return false
        // A challenge repeating the cached nonce returns false, so send does not retry again. The
        // 401 then reaches checkStatus as BadCredentialsError.
        if (challenge.nonce == cachedAuth?.nonce) return false
        cachedAuth = challenge
        nonceCount = 0
        return true
    }

    private fun send(
        method: String,
        url: String,
        configure: Request.Builder.() -> Unit = {},
    ): Response {
        try {
            // The request is built again for the retry so it carries the Digest header derived
            // from the new challenge; at most one retry happens.
            var response = client.newCall(buildRequest(url, method, configure)).execute()
            if (response.code == 401 && handleChallenge(response)) {
                // The rejected response is closed before it is replaced, releasing its connection.
                response.close()
                response = client.newCall(buildRequest(url, method, configure)).execute()
            }
            return response
        } catch (e: IOException) {
            // Network failures surface as UnreachableError with the exception message, or the
            // class name when there is no message.
            throw StorageError.UnreachableError(e.message ?: e::class.simpleName ?: "")
        }
    }

    private fun buildRequest(
        url: String,
        method: String,
        configure: Request.Builder.() -> Unit,
    ): Request {
        // configure runs before addAuthHeader. The header uses the method string passed in, not
        // the method set on the builder.
        val builder = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .apply(configure)
        addAuthHeader(builder, method, url)
        return builder.build()
    }

    private fun checkStatus(response: Response, path: String) {
        val code = response.code
        // Any 2xx passes; 401/403, 404/410 and 405 get specific errors and all other codes become
        // a generic refusal.
        if (code in 200..299) return
        when (code) {
            401, 403 -> throw StorageError.BadCredentialsError()
            404, 410 -> throw StorageError.NotOnStorageError(path)
            405 -> throw StorageError.RefusedError("This address does not answer as a WebDAV folder (HTTP 405).")
            else -> throw StorageError.RefusedError("HTTP ${response.code}")
        }
    }

    /** PROPFIND depth 0 (el recurso) o 1 (el recurso y sus hijos). */
    private fun propfind(path: String, depth: Int): List<StorageItem> {
        // Only resource type, length, modification date and ETag are requested, matching the
        // elements DavParser reads.
        val body = """<?xml version="1.0" encoding="utf-8"?>
<d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/><d:getetag/></d:prop></d:propfind>"""
            .toByteArray(Charsets.UTF_8)
            .toRequestBody()

        // Depth 1 targets the collection URL with a trailing slash; depth 0 uses the bare resource
        // URL.
        send("PROPFIND", buildPath(path, trailingSlash = depth > 0)) {
            method("PROPFIND", body)
            header("Depth", depth.toString())
            header("Content-Type", "application/xml; charset=utf-8")
        }.use { response ->
            checkStatus(response, path)
            // A 2xx other than 207 or 200, such as 204, is treated as not being a WebDAV folder.
            if (response.code != 207 && response.code != 200) {
                throw StorageError.RefusedError("This address does not answer as a WebDAV folder.")
            }
            // A missing body parses as empty bytes, which DavParser rejects because no multistatus
            // element is seen.
            val bytes = response.body?.bytes() ?: ByteArray(0)
            return DavParser.parseMultistatus(bytes, baseUrl)
        }
    }

    override suspend fun listChildren(path: String): List<StorageItem> = withContext(Dispatchers.IO) {
        val normalized = PathUtils.normalize(path)
        // A depth-1 listing includes the folder itself, removed by comparing normalized paths;
        // names starting with "." are also hidden.
        propfind(normalized, 1).filter { it.path != normalized && !it.name.startsWith(".") }
    }

    override suspend fun getItem(path: String): StorageItem? = withContext(Dispatchers.IO) {
        val normalized = PathUtils.normalize(path)
        try {
            // 404 or 410 yields null; every other error propagates.
            propfind(normalized, 0).find { it.path == normalized }
        } catch (e: StorageError.NotOnStorageError) {
            null
        }
    }

    /**
     * The whole body is held in memory.
     */
    override suspend fun readContent(path: String): ByteArray = withContext(Dispatchers.IO) {
        send("GET", buildPath(path)).use { response ->
            checkStatus(response, path)
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    override suspend fun download(
        path: String,
        file: File,
        onProgress: ((Double) -> Unit)?,
    ) = withContext(Dispatchers.IO) {
        send("GET", buildPath(path)).use { response ->
            checkStatus(response, path)
            val body = response.body ?: throw StorageError.UnreachableError("An empty answer.")
            // contentLength is -1 when unknown, so progress is reported only for a known positive
            // total.
            val total = body.contentLength()
            try {
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var transferred = 0L
                        var read: Int
                        // The body is copied in 64 KiB chunks, reporting transferred/total after
                        // each write, e.g. 65536 of 131072 bytes reports 0.5.
                        while (input.read(buffer).also { read = it } >= 0) {
                            output.write(buffer, 0, read)
                            transferred += read
                            if (total > 0) onProgress?.invoke(transferred.toDouble() / total)
                        }
                    }
                }
            } catch (e: IOException) {
                // A failed copy deletes the partial file before rethrowing as UnreachableError.
                file.delete()
                throw StorageError.UnreachableError(e.message ?: e::class.simpleName ?: "")
            }
            // 1.0 is reported after every successful copy, even when the length was unknown.
            onProgress?.invoke(1.0)
        }
        // The lambda ends in Unit so the function returns Unit rather than the value of use.
        Unit
    }

    override suspend fun upload(bytes: ByteArray, path: String) = withContext(Dispatchers.IO) {
        // The full byte array is sent as a single PUT body.
        val body = bytes.toRequestBody("application/octet-stream".toMediaType())
        send("PUT", buildPath(path)) { put(body) }.use { response ->
            checkStatus(response, path)
        }
        Unit
    }

    override suspend fun delete(path: String) = withContext(Dispatchers.IO) {
        send("DELETE", buildPath(path)) { delete() }.use { response ->
            checkStatus(response, path)
        }
        Unit
    }

    /** Parser SAX del multistatus WebDAV. */
    companion object DavParser {

        /**
         * Accumulates the properties of one response element until its end tag.
         */
        private class DavResource(
            var href: String = "",
            var isCollection: Boolean = false,
            var length: Long? = null,
            var modified: Long? = null,
            var etag: String? = null,
        )

        fun parseMultistatus(bytes: ByteArray, url: String): List<StorageItem> {
            val resources = mutableListOf<DavResource>()
            var gotMultistatus = false
            val handler = object : DefaultHandler() {
                // null outside a response element, so endElement ignores stray elements.
                private var current: DavResource? = null
                private val text = StringBuilder()

                override fun startElement(
                    uri: String?, localName: String?, qName: String?, attributes: Attributes?,
                ) {
                    // Clearing at each start tag means the text read at an end tag is only what
                    // followed the most recent start tag.
                    text.setLength(0)
                    // Matching uses localName, which relies on the namespace-aware factory
                    // configured below.
                    when (localName) {
                        "response" -> current = DavResource()
                        "collection" -> current?.isCollection = true
                        "multistatus" -> gotMultistatus = true
                    }
                }

                override fun characters(ch: CharArray, start: Int, length: Int) {
                    text.appendRange(ch, start, start + length)
                }

                override fun endElement(uri: String?, localName: String?, qName: String?) {
                    val value = text.toString().trim()
                    // Only the first href of a response is kept; a missing or unparsable length or
                    // date stays null and an empty ETag becomes null.
                    val resource = current ?: return
                    when (localName) {
                        "href" -> if (resource.href.isEmpty()) resource.href = value
                        "getcontentlength" -> resource.length = value.toLongOrNull()
                        "getlastmodified" -> resource.modified = parseDate(value)
                        "getetag" -> resource.etag = value.ifEmpty { null }
                        "response" -> {
                            resources += resource
                            current = null
                        }
                    }
                }
            }
            try {
                val factory = SAXParserFactory.newInstance()
                // Namespace awareness makes localName the name without the "d:" style prefix.
                factory.isNamespaceAware = true
                // Sin entidades externas en la respuesta del servidor
                runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching {
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                }
                // Malformed XML lands in the catch block and ends in the same RefusedError as a
                // body without multistatus.
                factory.newSAXParser().parse(ByteArrayInputStream(bytes), handler)
            } catch (e: SAXException) {
                // XML inválido
                gotMultistatus = false
            }
            if (!gotMultistatus) {
                throw StorageError.RefusedError("This address does not answer as a WebDAV folder.")
            }

            val base = resolveHref(url, url) ?: URI(url).path
            return resources.mapNotNull { resource ->
                val abs = resolveHref(resource.href, url) ?: return@mapNotNull null
                // Example: with base "/dav", href "/dav/Books/a%20b.epub" decodes to "/dav/Books/a
                // b.epub" and gives the relative path "Books/a b.epub"; the base itself becomes
                // "".
                val rel = when {
                    abs == base -> ""
                    base == "/" && abs.startsWith("/") -> abs.drop(1)
                    // Hrefs outside the base path, or that fail to resolve, are dropped.
                    abs.startsWith("$base/") -> abs.drop(base.length + 1)
                    else -> return@mapNotNull null
                }
                val normalized = PathUtils.normalize(rel)
                StorageItem(
                    name = PathUtils.fileName(normalized),
                    path = normalized,
                    isFolder = resource.isCollection,
                    size = resource.length,
                    modified = resource.modified,
                    tag = resource.etag,
                )
            }
        }

        private fun parseDate(value: String): Long? = runCatching {
            // The pattern reads dates such as "Tue, 05 Mar 2024 10:00:00 GMT". English locale
            // fixes day and month names, and a parse failure gives null.
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
            format.parse(value.trim())?.time
        }.getOrNull()

        private fun resolveHref(hrefValue: String, baseUrl: String): String? = runCatching {
            val base = URI(baseUrl)
            // Raw spaces are escaped because URI rejects them; relative hrefs resolve against the
            // base URL.
            val resolved = base.resolve(hrefValue.trim().replace(" ", "%20"))
            // "+" is escaped first so URLDecoder keeps it literal instead of turning it into a
            // space. A trailing slash is then removed except on the root "/".
            val decoded = URLDecoder.decode(resolved.rawPath.replace("+", "%2B"), "UTF-8")
            if (decoded.endsWith("/") && decoded.length > 1) decoded.dropLast(1) else decoded
        }.getOrNull()
    }
}
