package com.garrelia.core.home

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Finds and caches a cover image for a [TopBook] on demand, as a fallback for books none of
 * the listings gave an image to.
 *
 * - **[findCoverUrl]** returns the source's own cover when it has one, otherwise searches an
 *   online catalog and remembers the outcome (a hit, or a "none") in a JSON file. A "none" is
 *   retried once it is older than [NOT_FOUND_TTL].
 * - **[fetchBytes]** returns a cover image's bytes, cached on disk by URL SHA-256. A failed
 *   download yields null and is *not* cached, so the next call retries.
 *
 * The ranked fallback order is: the book's own cover → Apple Books → Open Library.
 */
class CoverFetcher(
    folder: File,
    /** Wall-clock millis, used for the not-found TTL. Defaults to the system clock. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Downloads the bytes of an absolute [url]; the second argument is always null here. */
    private val downloader: suspend (url: String, referer: String?) -> ByteArray =
        TopListFetcher.Companion::plainGet,
) {
    private val folder = folder
    private val cacheFile = File(folder, "found.json")
    private val json = Json { ignoreUnknownKeys = true }
    private var coverCache: MutableMap<String, KeptListedCover>? = null

    private suspend fun loadCache(): MutableMap<String, KeptListedCover> {
        // The file is read at most once per instance. A missing or unparsable file starts an empty
        // map.
        coverCache?.let { return it }
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                json.decodeFromString(
                    MapSerializer(String.serializer(), KeptListedCover.serializer()),
                    cacheFile.readText(),
                ).toMutableMap()
            }.getOrElse { mutableMapOf() }
        }
        coverCache = loaded
        return loaded
    }

    /**
     * A display URL for [book]'s cover: its own if the source supplied one, otherwise a matched
     * online catalog hit — or `null` when neither has an image, so the caller can show its
     * monogram fallback. A "not found" result is cached for [NOT_FOUND_TTL]. [refresh] skips
     * the source's own cover and goes to the cache and the catalog search.
     */
    suspend fun findCoverUrl(book: TopBook, refresh: Boolean = false): String? {
        // With refresh, the source's cover is ignored, so a cached or catalog result can replace
        // it.
        book.coverURL?.let { if (!refresh) return it }
        // The key is the normalized title plus the lowercased author, so case variants of the same
        // book share one entry.
        val key = BookMatcher.normalizeTitle(book.title) + "|" + book.author.lowercase()
        val cache = loadCache()
        cache[key]?.let { entry ->
            if (entry.url != null || clock() - entry.at < NOT_FOUND_TTL) return entry.url
        }
        val found = searchCover(book.title.trim(), book.author.trim())
        // The in-memory map is updated even if the file write below fails, so this instance keeps
        // the result either way.
        cache[key] = KeptListedCover(found, clock())
        withContext(Dispatchers.IO) {
            runCatching {
                folder.mkdirs()
                cacheFile.writeText(
                    json.encodeToString(
                        MapSerializer(String.serializer(), KeptListedCover.serializer()),
                        cache.toMap(),
                    ),
                )
            }
        }
        return found
    }

    /**
     * The image bytes for [url]: from the disk cache when present, otherwise downloaded and
     * cached. Null when the download fails or yields no bytes. Never cached on failure.
     */
    suspend fun fetchBytes(url: String): ByteArray? {
        // The file name is the 64-character lowercase hex digest of the URL.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val file = File(folder, hash)

        // Disk hit first.
        withContext(Dispatchers.IO) {
            // Any read error counts as a miss and falls through to a download.
            runCatching { file.takeIf { it.exists() }?.readBytes() }.getOrNull()
        }?.let { return it }

        // Download (a failed/empty fetch is a miss, not cached) and write to disk.
        val bytes = runCatching { downloader(url, null) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return null
        // A failed write is ignored, and the downloaded bytes are still returned.
        withContext(Dispatchers.IO) {
            runCatching {
                folder.mkdirs()
                file.writeBytes(bytes)
            }
        }
        return bytes
    }

    // --- online catalog -------------------------------------------------------------

    /** Searches Apple Books then Open Library for a title+author match; returns a cover URL or null. */
    private suspend fun searchCover(title: String, author: String): String? {
        // With no title there is nothing to match, and the caller caches this null like any other
        // "none".
        if (title.isEmpty()) return null
        val titleWords = tokenize(title)
        val authorWords = tokenize(author)
        // An empty author is left out, so the query has no trailing space.
        val query = listOf(title, author).filter { it.isNotEmpty() }.joinToString(" ")

        // Apple Books (iTunes Search).
        (fetchJson(
            "https://itunes.apple.com/search?term=${urlEncode(query)}&media=ebook&limit=5&country=US",
        )?.get("results") as? JsonArray)
            ?.filterIsInstance<JsonObject>()
            ?.firstOrNull { result ->
                result["artworkUrl100"].str() != null &&
                    matchesBook(
                        result["trackName"].str().orEmpty(),
                        result["artistName"].str().orEmpty(),
                        titleWords,
                        authorWords,
                    )
            }
            ?.let { return it["artworkUrl100"].str()?.replace("100x100bb", "1200x1200bb") }

        // Open Library — broad fallback.
        val olQuery = buildString {
            append("title=${urlEncode(title)}")
            if (author.isNotEmpty()) append("&author=${urlEncode(author)}")
        }
        val doc = (fetchJson(
            "https://openlibrary.org/search.json?$olQuery&limit=5&fields=key,title,author_name,cover_i",
        )?.get("docs") as? JsonArray)
            ?.filterIsInstance<JsonObject>()
            ?.firstOrNull { d ->
                val authors = (d["author_name"] as? JsonArray)?.joinToString(" ") { it.str().orEmpty() }.orEmpty()
                (d["cover_i"] as? JsonPrimitive)?.intOrNull != null &&
                    matchesBook(d["title"].str().orEmpty(), authors, titleWords, authorWords)
            } ?: return null
        // The non-null assertion holds because the filter above only accepts docs whose cover_i is
        // an integer.
        return "https://covers.openlibrary.org/b/id/${(doc["cover_i"]!! as JsonPrimitive).intOrNull}-L.jpg"
    }

    /**
     * A result aligns when all requested title words appear in it, it isn't far longer, and,
     * when author words are given, it shares at least one of them.
     */
    private fun matchesBook(
        title: String,
        author: String,
        titleWords: Set<String>,
        authorWords: Set<String>,
    ): Boolean {
        val words = tokenize(title)
        if (!words.containsAll(titleWords)) return false
        // Rejects results whose title has more than twice as many words as the request. With 2
        // requested words, a 5-word result fails (2 < 2.5) and a 4-word result passes (2 < 2 is
        // false).
        if (titleWords.size < words.size * 0.5) return false // absurdly longer title
        // Without author words, the title alone decides the match.
        if (authorWords.isEmpty()) return true
        return tokenize(author).any { it in authorWords }
    }

    // --- helpers --------------------------------------------------------------------

    private suspend fun fetchJson(url: String): JsonObject? =
        runCatching { json.parseToJsonElement(downloader(url, null).toString(Charsets.UTF_8)) as? JsonObject }.getOrNull()

    // URLEncoder encodes a space as "+". A literal "+" in the input is already encoded as %2B, so
    // this only turns spaces into %20.
    private fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull

    /** Lowercased, diacritic-folded words, plus individual CJK scalars. */
    private fun tokenize(s: String): Set<String> {
        val out = mutableSetOf<String>()
        val sb = StringBuilder()
        fun flush() { if (sb.isNotEmpty()) { out.add(sb.toString()); sb.clear() } }
        // NFKD splits accented letters into a base letter plus combining marks, and the marks are
        // then dropped, so "é" matches "e".
        val folded = Normalizer.normalize(s, Normalizer.Form.NFKD).replace(Regex("\\p{Mn}+"), "").lowercase()
        for (cp in folded.codePoints()) {
            // Code points in these ranges become single tokens, because such text has no spaces
            // between words. Each one also ends any word in progress.
            val cjk = cp in 0x2E80..0x9FFF || cp in 0xAC00..0xD7AF || cp in 0xF900..0xFAFF || cp in 0x20000..0x2FFFF
            if (cjk) { flush(); out.add(String(Character.toChars(cp))) }
            else if (Character.isLetterOrDigit(cp)) sb.appendCodePoint(cp)
            else flush()
        }
        flush()
        return out
    }

    private companion object {
        /** How long a "not found" result is remembered. */
        const val NOT_FOUND_TTL: Long = 7L * 24L * 60L * 60L * 1000L
    }
}
