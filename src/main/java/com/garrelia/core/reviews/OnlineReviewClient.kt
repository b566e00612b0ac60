package com.garrelia.core.reviews

import java.io.IOException
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reviews readers left on a book in the Apple Books store, found by the book's store id or,
 * without one, by its ISBN. [fetcher] performs a plain GET and gives the body; [storeUrl] is the
 * store's address.
 */
class OnlineReviewClient(
    private val fetcher: suspend (url: String) -> ByteArray = ::plainGet,
    private val storeUrl: String = "https://itunes.apple.com",
) {
    /** What is known of a book to find its reviews by. */
    data class ReviewQuery(
        val title: String,
        val authors: List<String>,
        val isbn: String?,
        val appleId: String?,
        val doubanId: String?,
        val languages: List<String>,
    )

    /**
     * The reviews of [query]'s book in the store of [region] (a two-letter country, "us" when
     * none is given), newest first. A book the store does not know has none; a failed request
     * throws.
     */
    suspend fun fetch(query: ReviewQuery, region: String?): List<OnlineReview> {
        val country = region?.trim()?.lowercase()?.takeIf { it.length == 2 } ?: "us"
        val id = query.appleId?.trim()?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?: query.isbn?.let { lookupId(it, country) }
            ?: return emptyList()
        val body = fetcher("$storeUrl/$country/rss/customerreviews/id=$id/sortby=mostrecent/json")
        return parseReviews(body, "https://books.apple.com/$country/book/id$id")
    }

    /** The store id of the book with [isbn], or null when the store has none. */
    private suspend fun lookupId(isbn: String, country: String): String? {
        val digits = isbn.filter { it.isDigit() || it == 'X' || it == 'x' }
        if (digits.isEmpty()) return null
        val body = fetcher("$storeUrl/lookup?isbn=$digits&country=$country")
        val results = parse(body)?.get("results") as? JsonArray ?: return null
        return results.firstNotNullOfOrNull { (it as? JsonObject)?.get("trackId")?.text() }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        private suspend fun plainGet(url: String): ByteArray = withContext(Dispatchers.IO) {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("The review store answered ${response.code}.")
                response.body?.bytes() ?: ByteArray(0)
            }
        }

        private fun parse(body: ByteArray): JsonObject? =
            runCatching { json.parseToJsonElement(body.decodeToString()) as? JsonObject }.getOrNull()

        private fun JsonElement.text(): String? = (this as? JsonPrimitive)?.contentOrNull

        /** The `label` of an RSS field, as the store's feeds wrap every value. */
        private fun JsonObject.label(key: String): String? = (this[key] as? JsonObject)?.get("label")?.text()

        /**
         * The reviews in a store feed. Entries without text or a rating (the feed may open with
         * the book itself) are left out; every review links to [bookUrl].
         */
        fun parseReviews(body: ByteArray, bookUrl: String): List<OnlineReview> {
            val feed = parse(body)?.get("feed") as? JsonObject ?: return emptyList()
            // A feed with a single review gives an object instead of an array.
            val entries = when (val entry = feed["entry"]) {
                is JsonArray -> entry.mapNotNull { it as? JsonObject }
                is JsonObject -> listOf(entry)
                else -> emptyList()
            }
            return entries.mapNotNull { entry ->
                val text = entry.label("content")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val rating = entry.label("im:rating")?.toIntOrNull() ?: return@mapNotNull null
                OnlineReview(
                    id = entry.label("id") ?: text.hashCode().toString(),
                    author = (entry["author"] as? JsonObject)?.label("name").orEmpty(),
                    title = entry.label("title"),
                    text = text,
                    rating = rating,
                    date = entry.label("updated")?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
                    source = "Apple Books",
                    url = bookUrl,
                )
            }
        }
    }
}
