/*
 * Keeps the user's per-book reviews and per-book share times as JSON maps in supportDir, and
 * caches fetched online reviews per book in cacheDir for a week. Both maps load once at
 * construction and are replaced wholesale on each change. Each change is then rewritten to disk
 * with errors swallowed, so the in-memory copy stays authoritative even when a write fails.
 * findPendingUploads compares each review's update time with its share time to choose what to
 * upload. The companion picks a region from a book's first language, else a forced region, else
 * "us".
 */
package com.garrelia.core.reviews

import com.garrelia.core.client.MetadataSearchOptions
import com.garrelia.core.model.BookRecord
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * clock returns epoch milliseconds; it stamps reviews and ages the online cache, so tests can
 * inject a fixed time.
 */
class BookReviews(
    private val supportDir: File,
    private val cacheDir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val json = Json { configureJson() }
    private val reviewsSerializer = MapSerializer(String.serializer(), UserReview.serializer())

    // A missing or unparsable file yields an empty map rather than an error.
    var reviews: Map<String, UserReview> = loadReviews()
        private set

    // Maps record key to the time its review was last shared; values are compared directly with
    // updatedAtMillis.
    private var sharedFetchTimes: Map<String, Long> = runCatching {
        json.decodeFromString(MapSerializer(String.serializer(), Long.serializer()),
            File(supportDir, "SharedReviews.json").readText())
    }.getOrDefault(emptyMap())

    private val reviewsFile get() = File(supportDir, "Reviews.json")

    private fun loadReviews(): Map<String, UserReview> = runCatching {
        json.decodeFromString(reviewsSerializer, reviewsFile.readText())
    }.getOrDefault(emptyMap())

    /** Returns the saved review, or null if nothing about it changed. */
    fun saveReview(review: UserReview, record: BookRecord): UserReview? {
        val existing = reviews[record.key]
        // With no stored entry, only a non-blank review counts as a change, so saving an empty
        // review for an unreviewed book returns null and writes nothing.
        val changed = existing?.let { it.rating != review.rating || it.text != review.text }
            ?: !review.isBlank
        if (!changed) return null
        // createdAt keeps the first save's stamp, while updatedAt moves on every save.
        val now = UserReview.toAppleSeconds(clock())
        val stamped = review.copy(createdAt = existing?.createdAt ?: now, updatedAt = now)
        val updated = reviews.toMutableMap()
        // A blank review removes the stored entry.
        if (stamped.isBlank) {
            updated.remove(record.key)
        } else {
            updated[record.key] = stamped
        }
        reviews = updated
        // Writes to a temp file and renames it over the real one. If the rename fails, the target
        // is deleted and the rename retried. Failures are ignored, and the in-memory map is
        // already updated.
        runCatching {
            supportDir.mkdirs()
            val tmp = File(supportDir, "Reviews.json.tmp")
            tmp.writeText(json.encodeToString(reviewsSerializer, updated))
            if (!tmp.renameTo(reviewsFile)) {
                reviewsFile.delete()
                tmp.renameTo(reviewsFile)
            }
        }
        // Returned even when a blank review removed the entry.
        return stamped
    }

    fun setSharedFetchTime(record: BookRecord, time: Long) {
        sharedFetchTimes = sharedFetchTimes + (record.key to time)
        runCatching {
            supportDir.mkdirs()
            File(supportDir, "SharedReviews.json").writeText(
                json.encodeToString(MapSerializer(String.serializer(), Long.serializer()),
                    sharedFetchTimes))
        }
    }

    /** Forgets the share times of the given records; their local reviews stay. */
    fun removeSharedFetchTimes(records: Collection<BookRecord>) {
        if (records.isEmpty()) return
        val keys = records.map { it.key }.toSet()
        sharedFetchTimes = sharedFetchTimes - keys
        runCatching {
            supportDir.mkdirs()
            File(supportDir, "SharedReviews.json").writeText(
                json.encodeToString(MapSerializer(String.serializer(), Long.serializer()),
                    sharedFetchTimes))
        }
    }

    /** Local reviews that need uploading: changed since last share, or never shared. */
    fun findPendingUploads(records: List<BookRecord>): List<Pair<BookRecord, UserReview>> {
        val byKey = records.associateBy { it.key }
        return reviews.mapNotNull { (key, review) ->
            val record = byKey[key] ?: return@mapNotNull null
            val updated = review.updatedAtMillis ?: return@mapNotNull null
            // A review that was shared before is pending only if it changed later; for example, a
            // share at 1000 and an update at 1500 is pending. A review that was never shared is
            // pending unless it is blank. Reviews without updatedAtMillis or without a matching
            // record are skipped.
            val pending = sharedFetchTimes[key]?.let { it < updated } ?: !review.isBlank
            if (pending) record to review else null
        }
    }

    // MARK: - Online review cache

    private fun cacheFileFor(record: BookRecord): File {
        // Title, authors and key are joined with a unit-separator character. Editing the title or
        // authors therefore points to a new cache file and leaves the old one behind.
        val digest = MessageDigest.getInstance("SHA-256").digest(
            (record.title + "\u001F" + record.authors.joinToString(",") + "\u001F" + record.key)
                .toByteArray(Charsets.UTF_8))
        val fingerprint = digest.joinToString("") { "%02x".format(it) }
        return File(File(cacheDir, "Reviews"), "$fingerprint.json")
    }

    // Ignores the cache's age; returns null when the file is missing or unreadable.
    fun cachedOnlineReviews(record: BookRecord): List<OnlineReview>? = runCatching {
        json.decodeFromString<Kept>(cacheFileFor(record).readText()).reviews
    }.getOrNull()

    /** Fetches online reviews for [record], cached for a week. */
    suspend fun fetchOnlineReviews(
        record: BookRecord,
        client: OnlineReviewClient,
        forceLanguageRegion: String?,
    ): List<OnlineReview> {
        // A blank title returns empty without reading the cache or calling the client.
        if (record.title.isBlank()) return emptyList()
        val file = cacheFileFor(record)
        val cached = runCatching {
            json.decodeFromString<Kept>(file.readText())
        }.getOrNull()
        // 7 × 24 × 60 × 60,000 = 604,800,000 ms, one week. fetchedAt was written by the same
        // clock.
        if (cached != null && clock() - cached.fetchedAt < 7 * 24 * 60 * 60_000L) {
            return cached.reviews
        }

        // First identifier whose key (case-insensitive) is one of the given names.
        fun BookRecord.findIdentifier(vararg names: String): String? =
            identifiers.entries.firstOrNull { it.key.lowercase(Locale.ROOT) in names }?.value

        // Identifier keys are lowercased before matching, so "ISBN13" matches "isbn13".
        val query = OnlineReviewClient.ReviewQuery(
            title = record.title,
            authors = record.authors,
            isbn = record.findIdentifier("isbn", "isbn13", "isbn10"),
            appleId = record.findIdentifier("apple", "applebooks", "itunes"),
            doubanId = record.findIdentifier("douban"),
            languages = record.languages,
        )
        // Exceptions from the client propagate, and nothing is cached then.
        val fetched = client.fetch(query, forceLanguageRegion)
        runCatching {
            file.parentFile?.mkdirs()
            // A failed cache write is ignored; the fetched list is still returned.
            file.writeText(json.encodeToString(Kept(clock(), fetched)))
        }
        return fetched
    }

    @Serializable
    private data class Kept(val fetchedAt: Long, val reviews: List<OnlineReview>)

    private fun JsonBuilder.configureJson() {
        /**
         * Extra fields in stored JSON are tolerated.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    companion object RegionResolver {
        private val languageCodes = mapOf(
            "eng" to "en", "ger" to "de", "deu" to "de", "fre" to "fr", "fra" to "fr",
            "spa" to "es", "ita" to "it", "por" to "pt", "jpn" to "ja", "zho" to "zh",
            "chi" to "zh", "kor" to "ko", "rus" to "ru", "dut" to "nl", "nld" to "nl",
        )

        fun resolveRegion(record: BookRecord, forceLanguageRegion: String?): String {
            // Three-letter codes are mapped, for example "GER" to "de". Other codes are cut to two
            // letters, for example "es-MX" to "es".
            val code = record.languages.firstOrNull()?.lowercase()
                ?.let { languageCodes[it] ?: it.take(2) }
            // English is skipped on purpose, so it falls through to the forced region or "us".
            if (code != null && code != "en" &&
                MetadataSearchOptions.Factory.languages.any { it.code == code }) {
                return MetadataSearchOptions.Factory.languages.first { it.code == code }.appleRegion
            }
            // A null forced region becomes empty and falls through to "us".
            val forced = forceLanguageRegion?.lowercase().orEmpty()
            if (forced.isNotEmpty()) return forced
            return "us"
        }
    }
}
