/*
 * Queries five book-metadata services (Google Books, Open Library, Apple Books, Internet Archive
 * and Douban) and converts each reply into a common JSON object shape that
 * MetadataResult.fromJsonObject reads. search calls searchSource, which builds the service URL,
 * calls fetch, checks the HTTP status, parses the body with a per-service parser in the companion
 * object, and wraps the results or a user-facing failure text in a SourceOutcome. enrichEntry
 * fills in a missing description from a Douban page or an Open Library work record, and fetchCover
 * downloads image bytes. Instances built without a transport share one lazily created
 * OkHttp-backed transport held by the companion.
 */
package com.garrelia.core.client

import com.garrelia.core.notes.HttpCall
import com.garrelia.core.notes.HttpClient
import com.garrelia.core.notes.HttpTransport
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.OkHttpClient
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Without an explicit transport, the companion's shared transport is used; it is created on first
 * access with 20-second connect and read timeouts.
 */
class BookSearchClient(private val client: HttpTransport = sharedTransport) {

    /**
     * A non-null failure means the source failed. Empty results with a null failure mean nothing
     * was found or the query was blank.
     */
    data class SourceOutcome(val source: MetadataSource, val results: List<MetadataResult> = emptyList(), val failure: String? = null)

    /**
     * Retries once without the ISBN when an ISBN search came back empty. Example: isbn set and
     * title "Dune" with no hits; the relaxed copy has no ISBN but still has the title, so a title
     * search follows.
     */
    suspend fun search(source: MetadataSource, query: MetadataQuery, options: MetadataSearchOptions): SourceOutcome {
        val first = searchSource(source, query, options)
        val relaxed = query.copy(isbn = "")
        /**
         * No retry if the query had no ISBN, if hits or an error came back, if nothing is left
         * after clearing the ISBN, or if the relaxed query would still take the ISBN path and
         * repeat the same request.
         */
        if (query.extractIsbn() == null || first.results.isNotEmpty() || first.failure != null || relaxed.isBlank || relaxed.extractIsbn() != null) return first
        return searchSource(source, relaxed, options)
    }

    /**
     * Each branch turns a transport error, a non-2xx status or an unparsable body into a failure.
     * A blank query returns an empty outcome without any request.
     */
    private suspend fun searchSource(source: MetadataSource, query: MetadataQuery, options: MetadataSearchOptions): SourceOutcome {
        if (query.isBlank) return SourceOutcome(source = source)
        // Clamped so services get a sane page size: 0 becomes "1" and 100 becomes "40".
        val limit = options.limit.coerceIn(1, 40).toString()
        val isbn = query.extractIsbn()
        val message = "${source.displayName} could not be reached."
        return when (source) {
            MetadataSource.googleBooks -> {
                // An ISBN search sends only "isbn:…" and ignores title and author. Otherwise free
                // text is followed by space-separated qualifiers. Example: empty text, title
                // "Dune", author "Herbert" gives "intitle:Dune inauthor:Herbert".
                var q = isbn?.let { "isbn:$it" } ?: query.trimmedText
                if (isbn == null) {
                    if (query.trimmedTitle.isNotEmpty()) q = q + (if (q.isEmpty()) "" else " ") + "intitle:" + query.trimmedTitle
                    if (query.trimmedAuthor.isNotEmpty()) q = q + (if (q.isEmpty()) "" else " ") + "inauthor:" + query.trimmedAuthor
                }
                val p = mutableMapOf("q" to q, "maxResults" to limit, "printType" to "books"); options.language?.let { p["langRestrict"] = it }
                // The key is sent only if it is non-empty after trimming. Its presence also
                // chooses the message below.
                val apiKey = options.googleApiKey?.trim().orEmpty(); if (apiKey.isNotEmpty()) p["key"] = apiKey
                val url = appendQuery("https://www.googleapis.com/books/v1/volumes", p)
                val got = fetch(url) ?: return failure(message, source, message)
                if (got.second !in 200..299) {
                    // These statuses are reported as API-key problems rather than an unreachable
                    // service. The wording depends on whether a key was sent.
                    if (got.second in setOf(400, 401, 403, 429)) return failure(message, source, if (apiKey.isEmpty()) "Google Books needs an API key now. Add your own under Options." else "Google Books refused the API key, or its daily share is used up.")
                    return failure(message, source, message)
                }
                val obj = parseJsonObject(got.first) ?: return failure(message, source, message)
                SourceOutcome(source, parseGoogleBooks(obj).mapNotNull { MetadataResult.fromJsonObject(it, url) })
            }
            MetadataSource.openLibrary -> {
                // The fields list limits the reply to what parseOpenLibrary reads.
                val p = mutableMapOf("limit" to limit, "fields" to "key,title,subtitle,author_name,first_publish_year,publisher,isbn,cover_i,subject,language,ratings_average")
                // An ISBN search sends only q. Otherwise title, author and q are separate
                // parameters, each added only when non-empty.
                if (isbn != null) p["q"] = "isbn:$isbn" else { if (query.trimmedTitle.isNotEmpty()) p["title"] = query.trimmedTitle; if (query.trimmedAuthor.isNotEmpty()) p["author"] = query.trimmedAuthor; if (query.trimmedText.isNotEmpty()) p["q"] = query.trimmedText }
                val url = appendQuery("https://openlibrary.org/search.json", p)
                val got = fetch(url) ?: return failure(message, source, message)
                if (got.second !in 200..299) return failure(message, source, message)
                val obj = parseJsonObject(got.first) ?: return failure(message, source, message)
                SourceOutcome(source, parseOpenLibrary(obj).mapNotNull { MetadataResult.fromJsonObject(it, url) })
            }
            MetadataSource.appleBooks -> {
                // An ISBN uses the lookup endpoint, which gets no limit. Other queries search
                // ebooks by the combined text.
                val url = if (isbn != null) appendQuery("https://itunes.apple.com/lookup", mapOf("isbn" to isbn, "country" to options.appleRegion))
                else appendQuery("https://itunes.apple.com/search", mapOf("term" to query.combinedText, "media" to "ebook", "limit" to limit, "country" to options.appleRegion))
                val got = fetch(url) ?: return failure(message, source, message)
                if (got.second !in 200..299) return failure(message, source, message)
                val obj = parseJsonObject(got.first) ?: return failure(message, source, message)
                SourceOutcome(source, parseAppleBooks(obj).mapNotNull { MetadataResult.fromJsonObject(it, url) })
            }
            MetadataSource.internetArchive -> {
                // Terms are joined with AND, and mediatype:texts is always added. Example: title
                // "Dune (novel)" and author "Herbert" give "title:(Dune novel) AND
                // creator:(Herbert) AND mediatype:texts".
                val terms = mutableListOf<String>()
                if (isbn != null) terms.add("isbn:$isbn")
                else { if (query.trimmedTitle.isNotEmpty()) terms.add("title:(${archiveTerm(query.trimmedTitle)})"); if (query.trimmedAuthor.isNotEmpty()) terms.add("creator:(${archiveTerm(query.trimmedAuthor)})"); if (query.trimmedText.isNotEmpty()) terms.add("(${archiveTerm(query.trimmedText)})") }
                terms.add("mediatype:texts")
                // A list of pairs is used instead of appendQuery's map because "fl[]" must repeat
                // once per field, and a map would keep only one value.
                val params = mutableListOf<Pair<String, String>>("q" to terms.joinToString(" AND "))
                listOf("identifier", "title", "creator", "publisher", "date", "subject", "description", "language", "isbn").forEach { params.add("fl[]" to it) }
                params.add("rows" to limit); params.add("output" to "json")
                // percentEncode turns the brackets in "fl[]" into %5B%5D, because brackets are not
                // in its kept set.
                val url = "https://archive.org/advancedsearch.php?" + params.joinToString("&") { "${percentEncode(it.first)}=${percentEncode(it.second)}" }
                val got = fetch(url) ?: return failure(message, source, message)
                if (got.second !in 200..299) return failure(message, source, message)
                val obj = parseJsonObject(got.first) ?: return failure(message, source, message)
                SourceOutcome(source, parseArchive(obj).mapNotNull { MetadataResult.fromJsonObject(it, url) })
            }
            MetadataSource.douban -> {
                // In the ISBN path, only a transport error is a failure. A non-2xx status or an
                // unparsable page gives empty results with no failure.
                if (isbn != null) {
                    val url = "https://book.douban.com/isbn/$isbn/"
                    val got = fetch(url, headers = DOUBAN_HEADERS) ?: return failure(message, source, message)
                    val result = if (got.second in 200..299) parseDoubanPage(String(got.first, Charsets.UTF_8), url)?.let { MetadataResult.fromJsonObject(it, url) } else null
                    SourceOutcome(source, listOfNotNull(result))
                } else {
                    // Falls back to the combined text when no title was given.
                    val t = query.trimmedTitle.ifEmpty { query.combinedText }
                    val url = appendQuery("https://book.douban.com/j/subject_suggest", mapOf("q" to t))
                    val got = fetch(url, headers = DOUBAN_HEADERS) ?: return failure(message, source, message)
                    // The suggestion endpoint replies with a JSON array. A non-2xx status, invalid
                    // JSON or a non-array body all become null and then a failure.
                    val arr = if (got.second !in 200..299) null else runCatching { MetadataJson.json.parseToJsonElement(String(got.first, Charsets.UTF_8)) as? JsonArray }.getOrNull()
                    arr ?: return failure(message, source, message)
                    // Array elements that are not objects are dropped before parsing.
                    SourceOutcome(source, parseDoubanSearch(arr.mapNotNull { it as? JsonObject }).mapNotNull { MetadataResult.fromJsonObject(it, url) })
                }
            }
        }
    }

    /**
     * Returns the body and status for any status code, so callers decide what counts as success.
     * Any exception gives null, except cancellation, which is rethrown so coroutine cancellation
     * still propagates. Entries in headers override the default Accept, because the right-hand map
     * wins in "+".
     */
    private suspend fun fetch(url: String, headers: Map<String, String> = emptyMap(), accept: String = "application/json"): Pair<ByteArray, Int>? {
        return try {
            val response = client.send(HttpCall(url, headers = mapOf("Accept" to accept) + headers))
            response.body to response.status
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only http and https URLs are fetched, and http is upgraded first. A non-2xx status or an
     * empty body gives null.
     */
    suspend fun fetchCover(urlString: String): ByteArray? {
        val url = toHttps(urlString) ?: return null
        // Douban image hosts get the Referer and User-Agent headers; other hosts get none.
        val headers = if (isDoubanHost(url)) DOUBAN_HEADERS else emptyMap()
        val got = fetch(url, headers = headers, accept = "image/*") ?: return null
        return if (got.second in 200..299 && got.first.isNotEmpty()) got.first else null
    }

    /**
     * Tries a Douban page first, but only when the description is empty and a douban identifier
     * exists; the entry's url is then used as the page URL. If that yields nothing, the Open Library
     * work record is tried. The entry comes back unchanged whenever neither step produces a
     * description.
     */
    suspend fun enrichEntry(entry: MetadataResult): MetadataResult {
        // The entry's url serves as the Douban page address.
        val source = entry.url
        if (entry.description.isNullOrEmpty()) {
            if (entry.identifiers.any { it.type == "douban" } && source != null) {
                val got = fetch(source, headers = DOUBAN_HEADERS, accept = "text/html")
                if (got != null && got.second in 200..299) {
                    val fetched = parseDoubanPage(String(got.first, Charsets.UTF_8), source)?.let { MetadataResult.fromJsonObject(it, source) }
                    if (fetched != null) return fetched.merge(entry)
                }
            }
        }
        // Reached when the description was already present, so the entry returns unchanged, or
        // when the Douban step produced nothing.
        if (!entry.description.isNullOrEmpty()) return entry
        // The value is the last path segment stored by parseOpenLibrary. For example,
        // "/works/OL1W" is stored as "OL1W", which rebuilds the work URL.
        val key = entry.identifiers.firstOrNull { it.type == "openlibrary" }?.value ?: return entry
        // Calls the transport directly rather than fetch. Cancellation is still rethrown, and any
        // other error leaves the entry unchanged.
        val got = try { client.send(HttpCall("https://openlibrary.org/works/$key.json")) } catch (e: Exception) { if (e is CancellationException) throw e; return entry }
        if (got.status !in 200..299) return entry
        val o = parseJsonObject(got.body) ?: return entry
        // The work's description may be a plain string or an object with a string "value". Both
        // forms are accepted.
        val desc = (o["description"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: (o["description"] as? JsonObject)?.get("value")?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        return if (desc.isNullOrBlank()) entry else entry.copy(description = HtmlHelper.htmlToParagraphs(desc))
    }

    /**
     * Builds an outcome with no results whose failure text is detail.
     */
    private fun failure(message: String, source: MetadataSource, detail: String = message) = SourceOutcome(source, emptyList(), detail)

    // Drops characters that carry meaning in the archive.org query syntax.
    private fun archiveTerm(value: String): String =
        Regex("[()\\[\\]{}\":^~*?\\\\/]").split(value).joinToString(" ").split(" ").filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Holds the stateless parsers, the URL helpers and the shared transport.
     */
    companion object parsers {
        // lazy's default synchronized mode means only one OkHttpClient is built, on first use.
        private val clientLazy = lazy { HttpTransport(OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()) }
        private val sharedTransport: HttpTransport get() = clientLazy.value
        // Sent with Douban page, suggestion and image requests: a site Referer and a browser
        // User-Agent.
        val DOUBAN_HEADERS = mapOf("Referer" to "https://book.douban.com/", "User-Agent" to "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.6 Safari/605.1.15")
        // Generic store category names that are removed from Apple genres so that only real genres
        // become tags.
        private val BOOK_WORDS = setOf("Books", "ブック", "圖書", "图书", "Bücher", "Livres", "Libros", "Libri")

        // Null for invalid JSON or when the top level is not an object.
        private fun parseJsonObject(data: ByteArray): JsonObject? = runCatching { MetadataJson.json.parseToJsonElement(String(data, Charsets.UTF_8)) as? JsonObject }.getOrNull()

        // Parameters are sorted by key (ties by value, because the sorts are stable), so the URL
        // does not depend on map order. Example: q=x and limit=5 give "?limit=5&q=x".
        private fun appendQuery(base: String, params: Map<String, String>): String = base + "?" +
            params.entries.sortedBy { it.value }.sortedBy { it.key }.joinToString("&") { "${percentEncode(it.key)}=${percentEncode(it.value)}" }

        // Works on UTF-8 bytes. ASCII letters, digits and the listed punctuation are kept, and
        // every other byte becomes "%" plus two uppercase hex digits. Examples: a space becomes
        // %20 and "é" becomes %C3%A9.
        fun percentEncode(s: String): String {
            val sb = StringBuilder()
            for (b in s.toByteArray(Charsets.UTF_8)) {
                val v = b.toInt() and 0xff; val c = v.toChar()
                if (v < 128 && (c.isLetterOrDigit() || c in "-._~:/@!\$'()*,;?")) sb.append(c) else sb.append("%%%02X".format(v))
            }
            return sb.toString()
        }

        fun toHttps(urlString: String): String? {
            val url = runCatching { URI(urlString) }.getOrNull() ?: return null
            return when (url.scheme?.lowercase()) {
                "https" -> urlString
                "http" -> try { URI("https", url.rawUserInfo, url.host, if (url.port == 80) -1 else url.port, null, null, null).let { base -> base.toString() + (url.rawPath ?: "") + (url.rawQuery?.let { "?$it" } ?: "") + (url.rawFragment?.let { "#$it" } ?: "") } } catch (e: Exception) { null }
                else -> null
            }
        }

        // The host is lowercased and empty when unparsable, so bad URLs never match.
        fun isDoubanHost(url: String): Boolean = hostOf(url).endsWith("doubanio.com")

        // Only string primitives count; numbers and booleans give null.
        private fun stringOf(v: JsonElement?): String? = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
        private fun stringList(v: JsonElement?): List<String> = (v as? JsonArray)?.mapNotNull { stringOf(it) } ?: emptyList()
        // Accepts a single string or an array of strings, since archive fields can come in either
        // form.
        private fun stringsOf(v: JsonElement?): List<String> = stringOf(v)?.let { listOf(it) } ?: stringList(v)
        private fun jsonArray(values: List<String>) = JsonArray(values.map { JsonPrimitive(it) })
        private fun jsonString(value: String?): JsonElement = if (value != null) JsonPrimitive(value) else JsonNull
        private fun makeSourceObject(rawValue: String, description: String) = JsonObject(mapOf("id" to JsonPrimitive(rawValue), "description" to JsonPrimitive(description)))

        // Items lacking volumeInfo or a title are dropped, and a subtitle is appended as "Title:
        // Subtitle". ISBN_13 is preferred over ISBN_10. The cover URL is upgraded to https and
        // loses "&edge=curl". The rating defaults to 0, and the id falls back to the title.
        private fun parseGoogleBooks(all: JsonObject): List<JsonObject> = (all["items"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null; val vi = o["volumeInfo"] as? JsonObject ?: return@mapNotNull null
            val t = stringOf(vi["title"]) ?: return@mapNotNull null
            val sub = stringOf(vi["subtitle"])?.takeIf { it.isNotEmpty() }
            val title = if (sub != null) "$t: $sub" else t
            val ids = linkedMapOf<String, JsonElement>(); stringOf(o["id"])?.let { ids["google"] = JsonPrimitive(it) }
            val identifiers = (vi["industryIdentifiers"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            val isbn = identifiers.firstOrNull { stringOf(it["type"]) == "ISBN_13" } ?: identifiers.firstOrNull { stringOf(it["type"]) == "ISBN_10" }
            stringOf(isbn?.get("identifier"))?.let { ids["isbn"] = JsonPrimitive(it) }
            val imageLinks = vi["imageLinks"] as? JsonObject
            val cover = upgradeHttp(stringOf(imageLinks?.get("thumbnail")) ?: stringOf(imageLinks?.get("smallThumbnail")))?.replace("&edge=curl", "")
            JsonObject(mapOf("id" to (o["id"] ?: JsonPrimitive(title)), "title" to JsonPrimitive(title), "authors" to (vi["authors"] ?: JsonArray(emptyList())),
                "publisher" to (vi["publisher"] ?: JsonNull), "publishedDate" to (vi["publishedDate"] ?: JsonNull), "description" to (vi["description"] ?: JsonNull),
                "tags" to (vi["categories"] ?: JsonArray(emptyList())), "rating" to (vi["averageRating"] ?: JsonPrimitive(0)), "languages" to jsonArray(listOfNotNull(stringOf(vi["language"]))),
                "identifiers" to JsonObject(ids), "cover" to jsonString(cover), "url" to jsonString(upgradeHttp(stringOf(vi["infoLink"]) ?: stringOf(vi["canonicalVolumeLink"]))), "source" to makeSourceObject("google", "Google Books")))
        }

        // Docs without a title are dropped. The last non-empty segment of the key becomes the
        // openlibrary identifier, and a 13-character ISBN is preferred over the first one listed.
        // Tags keep the first 8 subjects.
        private fun parseOpenLibrary(all: JsonObject): List<JsonObject> = (all["docs"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { el ->
            val doc = el as? JsonObject ?: return@mapNotNull null; val t = stringOf(doc["title"]) ?: return@mapNotNull null
            val sub = stringOf(doc["subtitle"])?.takeIf { it.isNotEmpty() }; val key = stringOf(doc["key"]) ?: ""
            val title = if (sub != null) "$t: $sub" else t
            val ids = linkedMapOf<String, JsonElement>(); key.split("/").lastOrNull { it.isNotEmpty() }?.let { ids["openlibrary"] = JsonPrimitive(it) }
            val isbns = stringList(doc["isbn"]); (isbns.firstOrNull { it.length == 13 } ?: isbns.firstOrNull())?.let { ids["isbn"] = JsonPrimitive(it) }
            // Only numeric values are used; a year given as a quoted string is ignored, as is a
            // string cover_i below.
            val year = (doc["first_publish_year"] as? JsonPrimitive)?.let { if (!it.isString) it.intOrNull else null }
            val coverId = (doc["cover_i"] as? JsonPrimitive)?.let { if (!it.isString) it.content else null }
            JsonObject(mapOf("id" to JsonPrimitive(key.ifEmpty { title }), "title" to JsonPrimitive(title), "authors" to (doc["author_name"] ?: JsonArray(emptyList())),
                "publisher" to jsonString(stringList(doc["publisher"]).firstOrNull()), "publishedDate" to jsonString(year?.toString()), "tags" to jsonArray(stringList(doc["subject"]).take(8)),
                "languages" to (doc["language"] ?: JsonArray(emptyList())), "identifiers" to JsonObject(ids), "rating" to (doc["ratings_average"] ?: JsonPrimitive(0)),
                "cover" to jsonString(coverId?.let { "https://covers.openlibrary.org/b/id/$it-L.jpg" }), "url" to jsonString(if (key.isEmpty()) null else "https://openlibrary.org$key"), "source" to makeSourceObject("openlibrary", "Open Library")))
        }

        // Items without trackName are dropped. artistName is split on " & ", so "A & B" gives
        // ["A", "B"]. The artwork URL is rewritten from 100x100bb to 1200x1200bb. releaseDate
        // keeps its first 10 characters, the date part of the timestamp.
        fun parseAppleBooks(all: JsonObject): List<JsonObject> = (all["results"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { el ->
            val item = el as? JsonObject ?: return@mapNotNull null; val t = stringOf(item["trackName"]) ?: return@mapNotNull null
            val authors = (stringOf(item["artistName"]) ?: "").split(" & ").map { it.trim() }.filter { it.isNotEmpty() }
            val genres = stringList(item["genres"]).filter { it !in BOOK_WORDS }
            val artwork = stringOf(item["artworkUrl100"])?.replace("100x100bb", "1200x1200bb")
            val trackId = (item["trackId"] as? JsonPrimitive)?.let { if (!it.isString) it.content else null }
            JsonObject(mapOf("id" to JsonPrimitive(trackId ?: t), "title" to JsonPrimitive(t), "authors" to jsonArray(authors), "publishedDate" to jsonString(stringOf(item["releaseDate"])?.take(10)),
                "description" to (item["description"] ?: JsonNull), "tags" to jsonArray(genres), "rating" to (item["averageUserRating"] ?: JsonPrimitive(0)),
                "identifiers" to JsonObject(if (trackId != null) mapOf("apple" to JsonPrimitive(trackId)) else emptyMap()), "cover" to jsonString(artwork),
                "url" to (item["trackViewUrl"] ?: JsonNull), "source" to makeSourceObject("apple", "Apple Books")))
        }

        // Docs need an identifier and a title. Several description strings are joined by blank
        // lines before HTML conversion. The cover and page URLs are built from the identifier.
        private fun parseArchive(all: JsonObject): List<JsonObject> = ((all["response"] as? JsonObject)?.get("docs") as? JsonArray ?: JsonArray(emptyList())).mapNotNull { el ->
            val doc = el as? JsonObject ?: return@mapNotNull null; val ident = stringOf(doc["identifier"]) ?: return@mapNotNull null
            val t = stringsOf(doc["title"]).firstOrNull() ?: return@mapNotNull null; val ids = linkedMapOf<String, JsonElement>("archive" to JsonPrimitive(ident))
            val isbns = stringsOf(doc["isbn"]); (isbns.firstOrNull { it.length == 13 } ?: isbns.firstOrNull())?.let { ids["isbn"] = JsonPrimitive(it) }
            val description = stringsOf(doc["description"]).joinToString("\n\n").ifEmpty { null }
            JsonObject(mapOf("id" to JsonPrimitive(ident), "title" to JsonPrimitive(t), "authors" to jsonArray(stringsOf(doc["creator"])),
                "publisher" to jsonString(stringsOf(doc["publisher"]).firstOrNull()), "publishedDate" to jsonString(stringsOf(doc["date"]).firstOrNull()?.take(10)),
                "description" to jsonString(description?.let { HtmlHelper.htmlToParagraphs(it) }), "tags" to jsonArray(stringsOf(doc["subject"]).take(8)),
                "languages" to jsonArray(stringsOf(doc["language"])), "identifiers" to JsonObject(ids), "cover" to JsonPrimitive("https://archive.org/services/img/$ident"),
                "url" to JsonPrimitive("https://archive.org/details/$ident"), "source" to makeSourceObject("archive", "Internet Archive")))
        }

        // Only items whose type is "b" are kept. A leading bracketed tag is stripped from the
        // author, and the page URL falls back to one built from the id.
        private fun parseDoubanSearch(orderedResults: List<JsonObject>): List<JsonObject> = orderedResults.mapNotNull { item ->
            if (stringOf(item["type"]) != "b") return@mapNotNull null; val t = stringOf(item["title"]) ?: return@mapNotNull null
            val rawValue = stringOf(item["id"]) ?: return@mapNotNull null; val author = stripBrackets(stringOf(item["author_name"]) ?: "")
            JsonObject(mapOf("id" to JsonPrimitive(rawValue), "title" to JsonPrimitive(t), "authors" to jsonArray(if (author.isEmpty()) emptyList() else listOf(author)),
                "publishedDate" to (item["year"] ?: JsonNull), "identifiers" to JsonObject(mapOf("douban" to JsonPrimitive(rawValue))), "cover" to jsonString(doubanCoverUrl(stringOf(item["pic"]))),
                "url" to JsonPrimitive(upgradeHttp(stringOf(item["url"])) ?: "https://book.douban.com/subject/$rawValue/"), "source" to makeSourceObject("douban", "Douban")))
        }

        // Reads the ld+json block first and falls back to og:title for the name; with no name at
        // all the result is null.
        fun parseDoubanPage(html: String, fallbackUrl: String): JsonObject? {
            val ld = firstGroup(html, "<script type=\"application/ld\\+json\">(.*?)</script>")?.let { runCatching { MetadataJson.json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
            val name = stringOf(ld?.get("name")) ?: cleanHtml(firstGroup(html, "<meta property=\"og:title\" content=\"([^\"]*)\"")) ?: return null
            val pageUrl = stringOf(ld?.get("url")) ?: fallbackUrl
            // The subject id is taken from the page URL first and then from anywhere in the HTML.
            val subjectId = firstGroup(html, "/subject/(\\d+)", pageUrl) ?: firstGroup(html, "book\\.douban\\.com/subject/(\\d+)")
            val authors = (ld?.get("author") as? JsonArray ?: JsonArray(emptyList())).mapNotNull { stringOf((it as? JsonObject)?.get("name")) }.map { stripBrackets(it) }.filter { it.isNotEmpty() }
            val ids = linkedMapOf<String, JsonElement>(); subjectId?.let { ids["douban"] = JsonPrimitive(it) }
            (stringOf(ld?.get("isbn")) ?: labelValueOf(html, "ISBN"))?.let { ids["isbn"] = JsonPrimitive(it) }
            // Captures from the link-report marker up to the first terminator. If none matches, it
            // takes the rest of the page.
            val reportSection = firstGroup(html, "id=\"link-report\"(.*?)(?:<div class=\"intro\">\\s*</div>|id=\"dale_|<h2|</body>)") ?: firstGroup(html, "id=\"link-report\"(.*)")
            var description: String? = null
            if (reportSection != null) {
                // When the "all hidden" marker is present, scanning starts after its 10
                // characters, so the full intro wins over the truncated one.
                val expanded = reportSection.indexOf("all hidden").let { if (it >= 0) reportSection.substring(it + 10) else reportSection }
                // Paragraphs are split at "</p>" and cleaned. Empty ones and the expand-link text
                // are dropped.
                val paragraphs = firstGroup(html, "<div class=\"intro\">(.*?)</div>", expanded)?.split("</p>")?.mapNotNull { cleanHtml(it) }?.filter { !it.contains("(展开全部)") }.orEmpty()
                if (paragraphs.isNotEmpty()) description = HtmlHelper.htmlToParagraphs(paragraphs.joinToString("\n\n"))
            }
            // The 10-point rating is halved to a 5-point scale, so 8.6 becomes 4.3; with no rating
            // it is 0.
            val rating10 = firstGroup(html, "class=\"[^\"]*rating_num[^\"]*\"[^>]*>\\s*([0-9.]+)")?.toDoubleOrNull() ?: 0.0
            return JsonObject(mapOf("id" to JsonPrimitive(subjectId ?: name), "title" to JsonPrimitive(name), "authors" to jsonArray(authors),
                "publisher" to jsonString(labelValueOf(html, "出版社")), "publishedDate" to jsonString(labelValueOf(html, "出版年")), "series" to jsonString(labelValueOf(html, "丛书")),
                "description" to jsonString(description), "rating" to JsonPrimitive(rating10 / 2), "identifiers" to JsonObject(ids),
                "cover" to jsonString(doubanCoverUrl(firstGroup(html, "<meta property=\"og:image\" content=\"([^\"]*)\""))),
                "url" to JsonPrimitive(subjectId?.let { "https://book.douban.com/subject/$it/" } ?: fallbackUrl), "source" to makeSourceObject("douban", "Douban")))
        }

        // The best match comes first; equal scores keep the order the sources gave.
        fun rankResults(results: List<MetadataResult>, query: MetadataQuery): List<MetadataResult> =
            results.mapIndexed { i, r -> Triple(i, r, query.matchScore(r)) }.sortedWith(compareBy({ -it.third }, { it.first })).map { it.second }

        // Removes a leading tag of 1 to 6 characters in ASCII, full-width or CJK brackets; the
        // open and close brackets need not match. Example: "(英) Author" becomes "Author".
        fun stripBrackets(value: String): String = value.replace(Regex("^\\s*[\\[（(【〔][^\\]）)】〕]{1,6}[\\]）)】〕]\\s*"), "").trim()
        private fun hostOf(urlString: String): String = runCatching { URI(urlString).host }.getOrNull()?.lowercase() ?: ""
        private fun upgradeHttp(value: String?): String? = if (value?.startsWith("http://") == true) "https://" + value.drop("http://".length) else value
        // Rewrites small and medium cover paths to the large one.
        private fun doubanCoverUrl(picUrl: String?): String? = upgradeHttp(picUrl)?.replace("/view/subject/s/", "/view/subject/l/")?.replace("/view/subject/m/", "/view/subject/l/")

        // Converts HTML to text, turns non-breaking spaces into spaces and trims. An empty result
        // becomes null.
        private fun cleanHtml(value: String?): String? {
            if (value == null) return null
            return HtmlHelper.htmlToText(value).replace('\u00a0', ' ').trim().ifEmpty { null }
        }

        // Matches a "pl" span holding the label, with an optional colon inside or after the span,
        // and captures text up to the next "<br". The label is inserted into the pattern
        // unescaped.
        private fun labelValueOf(html: String, label: String): String? = cleanHtml(firstGroup(html, "<span class=\"pl\">\\s*$label\\s*:?\\s*</span>\\s*:?(.*?)<br"))

        // DOT_MATCHES_ALL lets patterns span lines. Null when nothing matches or group 1 did not
        // take part.
        private fun firstGroup(text: String, pattern: String, input: String = text): String? {
            val m = Regex(pattern, RegexOption.DOT_MATCHES_ALL).find(input) ?: return null
            val g = m.groups[1] ?: return null
            return g.value
        }
    }
}
