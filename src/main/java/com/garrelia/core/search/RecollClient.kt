package com.garrelia.core.search

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.localization.Localizer
import com.garrelia.core.notes.HttpCall
import com.garrelia.core.notes.HttpClient
import com.garrelia.core.notes.HttpTransport
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient

class RecollClient(
    private val baseUrl: String,
    private val credentials: Pair<String, String>? = null,
    private val httpClient: HttpClient = defaultClient,
) {
    companion object Parser {
        /**
         * Built lazily on first use by an instance given no httpClient, then shared by all such
         * instances; each call is capped at 30 seconds.
         */
        private val defaultClient: HttpClient by lazy {
            HttpTransport(
                OkHttpClient.Builder()
                    .callTimeout(30L, TimeUnit.SECONDS)
                    .build()
            )
        }

        /**
         * URLEncoder form-encodes spaces as '+', so they are rewritten to %20; a literal '+' is
         * already %2B and stays intact. Example: "war and peace" becomes "war%20and%20peace".
         */
        private fun urlEncode(s: String): String =
            URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /**
         * Only the value is encoded; the keys used by search are fixed plain names.
         */
        private fun encodeParam(pair: Pair<String, String>): String =
            "${pair.first}=${urlEncode(pair.second)}"

        // trimmed string content of a field, or empty when it is missing or not a string
        private fun JsonObject.str(key: String): String =
            ((this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "").trim()

        fun parseResults(bs: ByteArray): List<RecollHit> {
            // Invalid JSON and a non-object root both become null here, so they end in the same
            // ProtocolError as a missing "results" array.
            val root = runCatching {
                Json.parseToJsonElement(String(bs, Charsets.UTF_8)) as? JsonObject
            }.getOrNull()
            val hits = (root?.get("results") as? JsonArray)
                ?: throw CalibreClientException.ProtocolError(
                    "The answer is not recoll-webui's search results."
                )

            return hits.mapNotNull { it as? JsonObject }.mapNotNull {
                // Only file:// results are kept.
                val path = toLocalPath(it.str("url")) ?: return@mapNotNull null
                val fileName = path.substringAfterLast('/')
                RecollHit(
                    path = path,
                    calibreID = parseCalibreId(path),
                    title = it.str("title").ifEmpty {
                        // Example: "Book.v2.pdf" gives "Book.v2", while a name without a dot, such
                        // as "README", is kept whole.
                        fileName.takeIf { n -> "." in n }?.substringBeforeLast('.') ?: fileName
                    },
                    author = it.str("author"),
                    // falls back to the abstract when there is no snippet
                    snippetHTML = it.str("snippet").ifEmpty { it.str("abstract") },
                    mimeType = it.str("mtype"),
                )
            }
        }

        /** Turn a file:// url into a decoded local path; null for any other url. */
        fun toLocalPath(url: String): String? {
            if (!url.startsWith("file://")) return null

            val path = url.removePrefix("file://")
            return runCatching {
                // URLDecoder would turn '+' into a space, so '+' is escaped first to survive as a
                // literal plus: "a+b%20c" gives "a+b c". A malformed escape such as "%zz" makes
                // decode throw, and the undecoded path is returned instead.
                URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
            }.getOrDefault(path)
        }

        /**
         * Extract Calibre's ID from its library folder: /lib/Author/Title (1234)/file.pdf
         */
        fun parseCalibreId(path: String): Int? {
            // Takes the name of the file's parent folder. Example: "/lib/Author/Title
            // (1234)/file.pdf" gives "Title (1234)" and then 1234. A path without '/' gives "" and
            // so null, as do digits beyond Int range.
            val folder = path.substringBeforeLast('/', missingDelimiterValue = "").substringAfterLast('/')
            return Regex("""\((\d+)\)$""").find(folder)?.groupValues?.get(1)?.toIntOrNull()
        }

        /**
         * Returns a message when the address is not usable, null when it is.
         */
        fun validateAddress(address: String): String? {
            // A syntax error from URI is caught and becomes null, which falls into the first
            // message below.
            val uri = runCatching { URI(address.trim()) }.getOrNull()
            val scheme = uri?.scheme?.lowercase()
            val host = uri?.host
            // A null scheme also fails the set check.
            if (uri == null || host == null || scheme !in setOf("http", "https")) {
                return Localizer.localize("Enter recoll-webui's address, e.g. https://nas.example.com/recoll")
            }
            // plain http is allowed only within one's own network
            if (scheme == "http" && !ConnectionSecurity.isLocalAddress(host)
) {
                return Localizer.localize("Beyond your own network, Recoll is asked only over https.")
            }
            return null
        }
    }

    /**
     * Search books; only file:// results come back.
     */
    suspend fun search(query: String, page: Int = 0): List<RecollHit> {
        val params = listOf(
            "query" to query,
            "dir" to "<all>",
            "sort" to "relevancyrating",
            "ascending" to "0",
            "page" to page.toString(),
        )
        val body = params.joinToString("&") { Parser.encodeParam(it) }
        val url = "${baseUrl.trimEnd('/')}/json?$body"

        // The constructor does not check baseUrl, so an address with no parsable host fails here,
        // before any request is sent.
        if (runCatching { URI(url).host }.getOrNull() == null) {
            throw CalibreClientException.ServerError(
                "The Recoll address is not valid."
            )
        }

        val headers = mutableMapOf("Accept" to "application/json")
        // Basic auth: "user:password" is encoded as UTF-8 bytes and then Base64.
        credentials?.let { (u, p) ->
            val token = Base64.getEncoder().encodeToString("$u:$p".toByteArray(Charsets.UTF_8))
            headers["Authorization"] = "Basic $token"
        }

        val response = httpClient.send(HttpCall(url, headers = headers))
        // Both 401 and 403 count as bad credentials. Any other status outside 200..299 carries its
        // code in HttpStatusError.
        return when (response.status) {
            in 200..299 -> Parser.parseResults(response.body)
            401, 403 -> throw CalibreClientException.BadCredentials()
            else -> throw CalibreClientException.HttpStatusError(response.status)
        }
    }
}
