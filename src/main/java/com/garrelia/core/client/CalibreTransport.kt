package com.garrelia.core.client

import com.garrelia.core.model.BookRecord
import com.garrelia.core.client.CalibreClientException.AccountRestricted
import com.garrelia.core.client.CalibreClientException.BadCredentials
import com.garrelia.core.client.CalibreClientException.HttpStatusError
import com.garrelia.core.client.CalibreClientException.LoginPageUnreadable
import com.garrelia.core.client.CalibreClientException.ProtocolError
import com.garrelia.core.client.CalibreClientException.RateLimitExceeded
import com.garrelia.core.client.CalibreClientException.ResponseError
import com.garrelia.core.client.CalibreClientException.ServerError
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.opds.OPDSFeed
import com.garrelia.core.opds.OpdsParser
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A client for one calibre server.
 *
 * The catalogue and the files authenticate with [authHeader]; the pages that
 * need a web session sign in through [ensureLoggedIn] and send a CSRF token
 * with every request that changes something.
 */
class CalibreTransport(serverUrl: String, security: ConnectionSecurity) {

    /** Username and password. */
    data class Credentials(val username: String, val password: String)

    /** What [CalibreClient.saveBook] got back from a book's edit page. */
    class BookEdit(
        /** The form as the server serves it after the save. */
        val editPage: BookMetadata,
        /** Server warnings about fields, joined by line breaks, or null when there are none. */
        val warnings: String?,
    )

    val baseUrl = serverUrl.trimEnd('/')

    private val cookies = InMemoryCookieJar()
    private val security = security

    /** The connection every request goes over; requests built by [buildRequest] carry their own `Authorization`. */
    val httpClient: OkHttpClient = createClient(security, baseUrl, cookies)

    /**
     * No fixed `Authorization` is attached — see [authHeader].
     *
     * The interceptor adds one per request, computed when the request is sent,
     * because a digest header carries a counter that advances with every request.
     */
    val client: OkHttpClient by lazy {
        httpClient.newBuilder()
            .addInterceptor(Interceptor { chain -> chain.proceed(authorizedRequest(chain)) })
            .build()
    }

    /** The address of the catalogue's front page — the root every browse entry is anchored to. */
    val opdsRoot = "$baseUrl/opds"

    /** The catalogue's feed of recently added books. */
    val newBooksUrl: String
        get() = "$opdsRoot/new"

    /** This account’s top-level browse rows (All books, Books by ratings, …) — see [BrowseEntry]. */
    var browseEntries: List<BrowseEntry> = emptyList()
        private set

    /** Resolves a possibly-relative URL from an OPDS feed against the server root. */
    fun resolveUrl(url: String): String {
        if (url.startsWith("http://", true) || url.startsWith("https://", true)) return url
        if (!url.startsWith("/")) return "$baseUrl/$url"
        // A root-relative path is resolved against the server origin, not against the
        // client base, which may already carry a path.
        val origin = runCatching {
            val uri = URI(baseUrl)
            "${uri.scheme}://${uri.rawAuthority}"
        }.getOrDefault(baseUrl)
        return "$origin$url"
    }

    /**
     * The challenge this exchange is currently answering. The client has to
     * remember it rather than derive one from a request.
     */
    private var authChallenge: DigestChallenge? = null

    private var authAttempts = 0

    /** Credentials to present to the server, or null for none. */
    private var credentials: Credentials? = null

    private var csrfToken: String? = null

    private val loginLock = Mutex()

    /** Whether [login] has verified the current credentials. */
    private var loggedIn = false

    /** Replaces the credentials and forgets everything learned with the previous ones. */
    fun useCredentials(creds: Credentials?) {
        this.credentials = creds
        authChallenge = null
        authAttempts = 0
        loggedIn = false
        csrfToken = null
    }

    /** The `Authorization` value for a request to [url], or null to send none. */
    @Synchronized
    fun authHeader(url: String, method: String): String? {
        val creds = credentials ?: return null
        if (!WebLoginSupport.sameOrigin(url, baseUrl)) return null
        val challenge = authChallenge
        if (challenge != null) {
            authAttempts++
            val httpUrl = url.toHttpUrlOrNull()
            val path = httpUrl?.encodedPath ?: "/"
            val pathAndQuery = if (httpUrl?.encodedQuery.isNullOrEmpty()) path else "$path?${httpUrl?.encodedQuery}"
            return challenge.authorizationHeader(creds.username, creds.password, method, pathAndQuery, authAttempts)
        }
        return WebLoginSupport.basicAuthHeader(creds.username, creds.password)
    }

    /** The request sent by [client]: the user agent and, when due, an `Authorization` header. */
    private fun authorizedRequest(chain: Interceptor.Chain): Request {
        val request = chain.request()
        val builder = request.newBuilder()
            .header("User-Agent", USER_AGENT)
        authHeader(request.url.toString(), request.method)?.let { builder.header("Authorization", it) }
        return builder.build()
    }

    /**
     * A request for [url].
     *
     * [authenticate] is false for a request that must go without credentials;
     * even when it is true, [authHeader] sends none to another origin.
     */
    private fun buildRequest(url: String, method: String = "GET", body: RequestBody? = null, authenticate: Boolean = true): Request.Builder {
        if (!security.allowsUrl(url)) {
            throw ResponseError(
                "The connection security set for this server does not allow " +
                    "${url.substringBefore(':')} addresses."
            )
        }
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .method(method, body)

        if (authenticate) {
            authHeader(url, method)?.let { builder.header("Authorization", it) }
        }
        return builder
    }

    private suspend fun executeRequest(request: Request): HttpResponse = withContext(Dispatchers.IO) {
        httpClient.newCall(request).execute().use { raw ->
            HttpResponse(
                raw.code,
                raw.body?.bytes() ?: byteArrayOf(),
                raw.headers,
                raw.request.url.toString()
            )
        }
    }

    /**
     * Sends a request, presenting credentials in advance and answering a fresh
     * digest challenge once within this call.
     */
    private suspend fun sendWithAuth(
        url: String,
        method: String = "GET",
        body: ByteArray? = null,
        contentType: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse {
        fun request(authenticate: Boolean): Request {
            val requestBody = body?.toRequestBody(contentType?.toMediaTypeOrNull())
                ?: if (method == "POST") ByteArray(0).toRequestBody(contentType?.toMediaTypeOrNull()) else null
            val builder = buildRequest(url, method, requestBody, authenticate)
            for ((name, value) in headers) builder.header(name, value)
            return builder.build()
        }

        var attempt = executeRequest(request(true))

        // A 400 that names the authentication method refuses the unrequested
        // header; the request is repeated without it.
        if (attempt.statusCode == 400 && authChallenge == null && credentials != null &&
            String(attempt.body.take(200).toByteArray(), Charsets.UTF_8)
                .contains("authentication method", ignoreCase = true)
        ) {
            attempt = executeRequest(request(false))
        }

        if (attempt.statusCode != 401 || !applyChallenge(attempt)) { return attempt }

        return executeRequest(request(true))
    }

    /**
     * Records a digest challenge so later requests can be answered in advance.
     *
     * A fresh challenge — a new nonce — also puts the nonce counter back to zero.
     */
    @Synchronized
    private fun applyChallenge(response: HttpResponse): Boolean {
        if (credentials == null) return false
        val challenge = DigestChallenge.parse(response.getHeader("WWW-Authenticate")) ?: return false
        if (challenge.nonce == authChallenge?.nonce) return false
        authChallenge = challenge
        authAttempts = 0
        return true
    }

    /** Sends a request with `Cache-Control: no-cache`, authenticating as [sendWithAuth] does. */
    internal suspend fun fetch(url: String, method: String = "GET", contentType: String? = null, body: ByteArray? = null): HttpResponse {
        val headers = mapOf("Cache-Control" to "no-cache")
        return sendWithAuth(url, method, body, contentType, headers)
    }

    /**
     * Verifies [creds] against the OPDS root and keeps them, reading the
     * browse entries from the root feed on the way. On any failure the
     * credentials are dropped again.
     */
    suspend fun login(creds: Credentials) {
        this.credentials = creds
        this.loggedIn = false
        this.csrfToken = null

        try {
            val response = sendWithAuth(opdsRoot, "GET", null, null, emptyMap())
            checkStatus(response.statusCode)

            loggedIn = true
            val rootFeed = runCatching { OpdsParser().parse(response.body, opdsRoot) }.getOrNull()
            rootFeed?.let { feed -> browseEntries = BrowseEntry.fetchEntries(feed, opdsRoot) }
        } catch (e: Exception) {
            this.credentials = null
            throw e
        }
    }

    /** Whether a response ended on the server's interactive login page. */
    private fun isLoginPage(response: HttpResponse): Boolean =
        response.finalUrl.substringBefore('?').endsWith("/login")

    /** Signs in as a web session if a CSRF token is missing. */
    suspend fun ensureLoggedIn() {
        loginLock.withLock {
            if (csrfToken == null) performLogin()
        }
    }

    private suspend fun performLogin() {
        val creds = credentials ?: throw BadCredentials()
        val loginUrl = "$baseUrl/login"

        // The page carries the form token and shows whether this server has a
        // login form at all; only then are the credentials posted to it.
        var page = sendWithAuth(loginUrl, "GET", null, null, emptyMap())
        if (page.statusCode !in 200..399) throw HttpStatusError(page.statusCode)

        val token = WebLoginSupport.extractCsrfToken(page.bodyText)
        if (token != null && (page.bodyText.contains("name=\"password\"") || isLoginPage(page))) {
            val form = WebLoginSupport.buildLoginForm(creds.username, creds.password, token)
            page = sendWithAuth(loginUrl, "POST", form.toByteArray(Charsets.UTF_8), "application/x-www-form-urlencoded", emptyMap())
            if (page.statusCode == 401) throw BadCredentials()
            if (page.statusCode == 429) throw RateLimitExceeded()
            if (page.statusCode !in 200..399) throw HttpStatusError(page.statusCode)
            if (isLoginPage(page)) throw BadCredentials()
        }

        val verify = sendWithAuth(baseUrl + "/me", "GET", null, null, emptyMap())
        if (isLoginPage(verify)) throw BadCredentials()
        csrfToken = WebLoginSupport.extractCsrfToken(verify.bodyText) ?: throw LoginPageUnreadable()
    }

    suspend fun fetchBytes(url: String): ByteArray =
        sendWithAuth(url, "GET", null, null, emptyMap()).let { checkStatus(it.statusCode); it.body }

    /**
     * Makes [url] as a web session and returns the succeeding response.
     *
     * Signs in on demand and signs back in once when the server expires the
     * session or rejects a token. The URL can be relative (see [resolveUrl]).
     */
    private suspend fun requestWithCsrf(url: String, method: String = "GET", contentType: String? = null, body: ByteArray? = null): HttpResponse {
        val resolved = resolveUrl(url)
        var lastStatus = 0
        for (attempt in 0..1) {
            ensureLoggedIn()
            val extra = if (method != "GET") mapOf("X-CSRFToken" to (csrfToken ?: "")) else emptyMap()
            val response = sendWithAuth(resolved, method, body, contentType, extra)
            lastStatus = response.statusCode

            if (isLoginPage(response) || response.statusCode == 401 || (response.statusCode == 400 && method != "GET")) {
                // An expired session or a rejected token: drop the token and sign in once more.
                csrfToken = null
                if (attempt == 0) continue
                throw if (response.statusCode == 400) HttpStatusError(400) else BadCredentials()
            }
            if (response.statusCode !in 200..299) {
                throw when (response.statusCode) {
                    403 -> AccountRestricted()
                    429 -> RateLimitExceeded()
                    else -> HttpStatusError(response.statusCode)
                }
            }
            return response
        }
        throw HttpStatusError(lastStatus)
    }

    /** The library statistics the catalogue serves at `/opds/stats`. */
    suspend fun fetchLibraryStats(): LibraryStats {
        val data = fetchBytes("$opdsRoot/stats")
        return try {
            json.decodeFromString(LibraryStats.serializer(), String(data, Charsets.UTF_8))
        } catch (e: Exception) {
            throw ProtocolError("Unexpected library statistics")
        }
    }

    suspend fun fetchFeed(url: String): OPDSFeed {
        val response = sendWithAuth(url, "GET", null, null, emptyMap())
        checkStatus(response.statusCode)
        return OpdsParser().parse(response.body, url)
    }

    /** calibre's OPDS search. */
    suspend fun searchFeed(query: String): OPDSFeed =
        fetchFeed("$opdsRoot/search/${WebLoginSupport.encodeQueryValue(query)}")

    /**
     * The full record for [book], taken from its own result in the catalogue
     * search. Returns null when the search does not turn the book up.
     */
    suspend fun findBookEntry(book: BookRecord): BookRecord? {
        // Search by the title the server's ajax reports, falling back to the
        // record's own title.
        val displayTitle = runCatching {
            val page = String(fetchBytes("$baseUrl/ajax/book/${book.id.substringAfterLast(':')}"),
                Charsets.UTF_8)
            Regex("^\\s*\"title\":\\s*\"(.*)\",\\s*$", RegexOption.MULTILINE)
                .find(page)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
        }.getOrNull() ?: book.title
        val url = "$opdsRoot/search/${WebLoginSupport.encodeQueryValue(displayTitle)}"
        return fetchFeed(url).entries.firstOrNull { it.id == book.id }?.toBookRecord(url)
    }

    /**
     * Fetches bytes `[offset, offset+length)` of the file at [url].
     *
     * A `206 Partial Content` reply carries the total size from `Content-Range`;
     * a `200` reply means the server ignored the range and sent the whole file.
     * The body is asked for with `identity` encoding so the offsets refer to the
     * file itself.
     */
    suspend fun fetchFileRange(url: String, offset: Long, length: Int): ByteChunk {
        val headers = mapOf(
            "Range" to "bytes=$offset-${offset + length - 1}",
            "Cache-Control" to "no-cache",
            "Accept-Encoding" to "identity",
        )
        val response = sendWithAuth(url, "GET", null, null, headers)
        return when (response.statusCode) {
            // The server returned the whole file, ignoring the range we asked for.
            200 -> ByteChunk(response.body, response.body.size.toLong(), false)
            // `Content-Range: bytes start-end/total`
            206 -> {
                val total = response.getHeader("Content-Range")
                    ?.substringAfterLast('/')
                    ?.trim()
                    ?.toLongOrNull()
                ByteChunk(response.body, total, true)
            }
            401, 403 -> throw AccountRestricted()
            404 -> throw ServerError("The server no longer has this file.")
            416 -> throw ServerError("The server could not send that part of the file.")
            429 -> throw RateLimitExceeded()
            else -> throw HttpStatusError(response.statusCode)
        }
    }

    /**
     * Streams [url] to [destination], reporting a 0…1 fraction to [onProgress],
     * on the IO dispatcher.
     */
    suspend fun downloadFile(url: String, destination: File, onProgress: (Double) -> Unit) {
        var status = downloadOnce(url, destination, onProgress)
        if (status == -401) {
            // A fresh digest challenge arrived; answer it once.
            status = downloadOnce(url, destination, onProgress)
        }
        when (status) {
            in 200..299 -> return
            401, 403, -401 -> throw AccountRestricted()
            404 -> throw ServerError("The server no longer has this file.")
            429 -> throw RateLimitExceeded()
            else -> throw HttpStatusError(status)
        }
    }

    /** One download attempt; returns the status, or -401 when a new digest challenge was recorded. */
    private suspend fun downloadOnce(url: String, destination: File, onProgress: (Double) -> Unit): Int =
        coroutineScope {
            val call = httpClient.newCall(buildRequest(url).build())
            // Cancelling this scope cancels the call, so a blocked read does not outlive it.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } finally {
                    call.cancel()
                }
            }
            try {
                withContext(Dispatchers.IO) {
                    call.execute().use { response ->
                        val code = response.code
                        if (code == 401 && applyChallenge(HttpResponse(code, ByteArray(0), response.headers, response.request.url.toString()))) {
                            return@use -401
                        }
                        if (code !in 200..299) return@use code
                        val body = response.body ?: return@use code
                        val total = body.contentLength()
                        body.byteStream().use { input ->
                            destination.outputStream().use { output ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                var copied = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    copied += read
                                    if (total > 0) onProgress(copied.toDouble() / total)
                                }
                            }
                        }
                        code
                    }
                }
            } catch (e: IOException) {
                coroutineContext.ensureActive()
                throw e
            } finally {
                watcher.cancel()
            }
        }

    suspend fun fetchBookDetails(bookId: Int): BookDetails =
        BookDetails.parse(requestWithCsrf("book/$bookId").bodyText)

    /** Marks a book read or unread; the server only offers a toggle, so the state is checked first. */
    suspend fun setRead(read: Boolean, bookId: Int): BookDetails {
        val details = fetchBookDetails(bookId)
        val current = details.isRead ?: throw AccountRestricted()
        if (current == read) return details
        requestWithCsrf("ajax/toggleread/$bookId", "POST")
        return fetchBookDetails(bookId)
    }

    /** Archives or unarchives a book; the server only offers a toggle, so the state is checked first. */
    suspend fun setArchived(archived: Boolean, bookId: Int): BookDetails {
        val details = fetchBookDetails(bookId)
        val current = details.isArchived ?: throw AccountRestricted()
        if (current == archived) return details
        requestWithCsrf("ajax/togglearchived/$bookId", "POST")
        return fetchBookDetails(bookId)
    }

    suspend fun setOnShelf(bookId: Int, shelfId: Int, onShelf: Boolean) {
        requestWithCsrf("shelf/" + (if (onShelf) "add" else "remove") + "/" + shelfId + "/" + bookId, "POST")
    }

    /** Creates a shelf and returns its id, read from the address the server redirects to. */
    suspend fun createShelf(title: String): Int {
        val bytes = ("title=" + WebLoginSupport.encodeQueryValue(title)).toByteArray(Charsets.UTF_8)
        val response = requestWithCsrf("shelf/create", "POST", "application/x-www-form-urlencoded", bytes)
        val lastSegment = response.finalUrl.substringBefore('?').trimEnd('/').substringAfterLast('/')
        if (response.finalUrl.contains("/shelf/")) {
            lastSegment.toIntOrNull()?.let { return it }
        }
        throw ServerError(HtmlHelper.findFirstError(response.bodyText) ?: "The server did not make the shelf.")
    }

    suspend fun deleteShelf(shelfId: Int) {
        requestWithCsrf("shelf/delete/$shelfId", "POST")
    }

    suspend fun fetchShelves(): List<BookShelf> {
        val feed = fetchFeed(resolveUrl("opds/shelfindex"))
        return feed.entries.mapNotNull { entry ->
            entry.links.firstOrNull { it.href.contains("/shelf/") }
                ?.href
                ?.trimEnd('/')
                ?.substringAfterLast('/')
                ?.toIntOrNull()
                ?.let { BookShelf(it, entry.title, false) }
        }
    }

    /** The ids of the books in the feed at [url] and its following pages, up to [maxPages] pages. */
    suspend fun collectBookIds(url: String, maxPages: Int = 2000): Set<String> {
        val ids = LinkedHashSet<String>()
        var next: String? = url
        var pages = 0
        while (next != null && pages < maxPages) {
            val feed = fetchFeed(next)
            val before = ids.size
            ids.addAll(feed.entries.filter { it.hasAcquisitionLink }.map { it.id })
            pages++
            // A page that adds nothing new ends the walk.
            next = if (ids.size > before) feed.nextURL else null
        }
        return ids
    }

    /** Uploads a new book and returns its id, when the server's answer names one. */
    suspend fun uploadBook(filename: String, data: ByteArray): Int? {
        val form = MultipartBuilder()
        form.addFile("btn-upload", filename, "application/octet-stream", data)
        val response = requestWithCsrf("upload", "POST", form.contentType, form.build())
        val location = runCatching {
            (json.parseToJsonElement(response.bodyText) as? JsonObject)?.get("location")?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: throw ProtocolError("Unexpected upload response")
        val basePath: String = runCatching { URI(baseUrl).path }.getOrDefault("")
        val root = basePath.trim('/')
        // Being sent back to the library root means the upload was refused; that page says why.
        if (location.trim('/') != root) {
            return location.split('/').lastOrNull()?.toIntOrNull()
        }
        val page = runCatching { requestWithCsrf(location).bodyText }.getOrNull()
        val message = page?.let { HtmlHelper.findFirstError(it) } ?: "The server did not accept the file."
        throw ServerError(message)
    }

    /** Adds a format to an existing book. */
    suspend fun uploadFormat(bookId: Int, filename: String, data: ByteArray) {
        val form = MultipartBuilder()
        form.addField("book_id", bookId.toString())
        form.addFile("btn-upload-format", filename, "application/octet-stream", data)
        val response = requestWithCsrf("upload", "POST", form.contentType, form.build())
        runCatching {
            (json.parseToJsonElement(response.bodyText) as? JsonObject)?.get("location")?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: throw ProtocolError("Unexpected upload response")
        // The edit page shows any error the upload left behind.
        val page = runCatching { requestWithCsrf("admin/book/$bookId").bodyText }.getOrNull()
        page?.let { HtmlHelper.findFirstError(it) }?.let { throw ServerError(it) }
    }

    suspend fun deleteFormat(bookId: Int, format: String) {
        val upperFormat = format.uppercase(Locale.ROOT)
        val response = requestWithCsrf("delete/$bookId/$upperFormat", "POST", "application/x-www-form-urlencoded", ByteArray(0))
        HtmlHelper.findFirstError(response.bodyText)?.let { throw ServerError(it) }
    }

    suspend fun fetchUsers(): List<ServerUser> {
        val response = requestWithCsrf("ajax/listusers?offset=0&limit=10000")
        val rows = runCatching {
            (json.parseToJsonElement(response.bodyText) as? JsonObject)?.get("rows") as? JsonArray
        }.getOrNull() ?: throw ProtocolError("Unexpected user list")
        return rows.mapNotNull { element ->
            runCatching { json.decodeFromJsonElement(ServerUser.serializer(), element) }.getOrNull()
        }
    }

    /** Merges each of [bookIds] other than [targetId] into [targetId]. */
    suspend fun mergeBooks(targetId: Int, bookIds: List<Int>) {
        for (id in bookIds) {
            if (id == targetId) continue
            val bytes = ("{\"Merge_books\":[" + targetId + "," + id + "]}").toByteArray(Charsets.UTF_8)
            val response = requestWithCsrf("ajax/mergebooks", "POST", "application/json", bytes)
            val result = runCatching { json.parseToJsonElement(response.bodyText) as? JsonObject }.getOrNull()
            val succeeded = result?.get("success")?.jsonPrimitive?.booleanOrNull == true
            if (!succeeded) {
                throw ServerError("The server did not merge the books; one of them may no longer exist.")
            }
        }
    }

    suspend fun deleteBook(bookId: Int) {
        val bytes = ("{\"bookid\":[" + bookId + "]}").toByteArray(Charsets.UTF_8)
        val response = requestWithCsrf("ajax/deletebook", "POST", "application/json", bytes)
        val element = runCatching { json.parseToJsonElement(response.bodyText) }.getOrNull()
        val array = element as? JsonArray
        val messages = if (array != null) {
            array.mapNotNull { it as? JsonObject }
        } else {
            listOfNotNull(element as? JsonObject)
        }
        val failure = messages.firstOrNull {
            setOf("danger", "warning").contains(it["type"]?.jsonPrimitive?.contentOrNull ?: "")
        }
        if (failure != null) {
            throw ServerError(failure["message"]?.jsonPrimitive?.contentOrNull ?: "The server did not delete the book.")
        }
    }

    /** The server's background tasks. */
    suspend fun fetchTasks(): List<ServerTask> {
        val response = requestWithCsrf("ajax/emailstat")
        return try {
            ServerTask.parseTasks(response.bodyText)
        } catch (e: Exception) {
            throw ProtocolError("Unexpected task list")
        }
    }

    suspend fun cancelTask(taskId: String) {
        val bytes = JsonObject(mapOf("task_id" to JsonPrimitive(taskId))).toString().toByteArray(Charsets.UTF_8)
        requestWithCsrf("ajax/canceltask", "POST", "application/json", bytes)
    }

    /** The edit form of a book, with every existing value. */
    suspend fun fetchEditPage(bookId: Int): BookMetadata {
        val html = requestWithCsrf("admin/book/$bookId").bodyText
        return BookMetadata.fromOpf(html)
            ?: throw ProtocolError("The server's edit page could not be read. " + describePage(html))
    }

    /** Saves [page] as the edit form of [bookId], with [cover] as a new cover when given. */
    suspend fun saveBook(page: BookMetadata, bookId: Int, cover: AttachedFile? = null): BookEdit {
        ensureLoggedIn()
        val form = page.copy()
        val token = csrfToken
        if (token != null && form.getValue("csrf_token") != null) {
            form.setValue(token, "csrf_token")
        }
        val response = if (cover == null) {
            requestWithCsrf("admin/book/$bookId", "POST", "application/x-www-form-urlencoded", form.toQueryBytes())
        } else {
            val multipart = form.buildForm(cover)
            requestWithCsrf("admin/book/$bookId", "POST", multipart.contentType, multipart.build())
        }
        val html = response.bodyText
        HtmlHelper.findFirstError(html)?.let { throw ServerError(it) }
        val warnings = HtmlHelper.findWarnings(html)
        val saved = BookMetadata.fromOpf(html) ?: form
        return BookEdit(saved, warnings.takeIf { it.isNotEmpty() }?.joinToString("\n"))
    }

    /** Whether the server's front page offers the upload button. */
    suspend fun canUpload(): Boolean {
        val regex = Regex("<input[^>]*\\b(id|name)=[\"']btn-upload[\"']")
        return regex.containsMatchIn(requestWithCsrf("").bodyText)
    }

    companion object helpers {
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36 GarreLia/0.1"

        val json: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /** A short description of an HTML page — its title, forms and field names — for error messages. */
        fun describePage(html: String): String {
            val title = matchGroups(html, "<title[^>]*>(.*?)</title>", 1).firstOrNull() ?: "none"
            val forms = matchGroups(html, "<form\\b[^>]*?(?:id|action)=[\"']([^\"']*)[\"']", 8)
            val fields = matchGroups(html, "<(?:input|textarea|select)\\b[^>]*?name=[\"']([^\"']*)[\"']", 14)
            return "Page \u201c" + title + "\u201d, " + html.length + " characters; forms: " +
                forms.joinToString(", ") + "; fields: " + fields.joinToString(", ")
        }

        /** Throws the matching [CalibreClientException] for a status outside 2xx. */
        fun checkStatus(status: Int) {
            when (status) {
                in 200..299 -> return
                401, 403 -> throw BadCredentials()
                429 -> throw RateLimitExceeded()
                else -> throw HttpStatusError(status)
            }
        }

        private fun createClient(security: ConnectionSecurity, url: String, cookieJar: CookieJar): OkHttpClient =
            applySecurity(security, url, OkHttpClient.Builder().cookieJar(cookieJar)).build()

        /** Timeouts, redirects and certificate handling as [security] sets them for [url]. */
        fun applySecurity(security: ConnectionSecurity, url: String, builder: OkHttpClient.Builder): OkHttpClient.Builder {
            builder.connectTimeout(20L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).followRedirects(true)
            if (!security.checksCertificate(url)) {
                // The connection security set for this server skips certificate checks.
                val trustAll = object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                }
                val context = SSLContext.getInstance("TLS")
                context.init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
                builder.sslSocketFactory(context.socketFactory, trustAll)
                builder.hostnameVerifier { _, _ -> true }
            } else {
                CertificatePinStore.applyPinning(url, builder)
            }
            return builder
        }

        /** The trimmed first group of up to [limit] matches of [pattern] in [html]. */
        private fun matchGroups(html: String, pattern: String, limit: Int): List<String> =
            Regex(pattern, setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .findAll(html)
                .take(limit)
                .map { it.groupValues[1].trim() }
                .toList()
    }
}
