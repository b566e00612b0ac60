package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.client.BookSearchClient
import com.garrelia.core.client.HtmlHelper
import com.garrelia.core.client.htmlToText
import com.garrelia.core.notes.HttpClient
import java.net.URI
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

class MediaMetadataParser(private val noteStore: HttpClient) {
    private class InvalidResponseException : Exception()
    private class HttpStatusException(val status: Int) : Exception()

    companion object {
        private val numberPattern = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
        private val duplicateSuffixPattern = RegexFactory.toRegex("\\s*\\(\\d+\\)$")
        private val discPattern = Regex("^(?:CD|DVD)?(\\d+)[-.](\\d+)$", RegexOption.IGNORE_CASE)

        fun JsonElement?.asObjectList(): List<JsonObject> {
            val array = this as? JsonArray ?: return emptyList()
            // A single non-object element discards the whole array rather than only that element.
            if (array.any { it !is JsonObject }) return emptyList()
            return array.map { it as JsonObject }
        }

        fun JsonElement?.asStringList(): List<String>? {
            val array = this as? JsonArray ?: return null
            // Returns null, not an empty list, when the value is not an array of non-null strings
            // only.
            if (array.any { it !is JsonPrimitive || it is JsonNull || !it.isString }) return null
            return array.map { (it as JsonPrimitive).content }
        }

        /**
         * String primitives are excluded, so numeric strings go through the trimmed-text path
         * instead.
         */
        private fun JsonElement?.asPrimitive(): JsonPrimitive? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }

        // Whole numbers below 1e15 are written without a fractional part
        private fun JsonPrimitive.toInvariantString(): String? {
            booleanOrNull?.let { return if (it) "1" else "0" }
            content.toLongOrNull()?.let { return it.toString() }
            val double = content.toDoubleOrNull() ?: return null
            // 3.0 gives "3" and 1e15 gives "1.0E15", because only whole values below 1e15 drop the
            // fraction.
            return if (double == floor(double) && abs(double) < 1e15) double.toLong().toString() else double.toString()
        }

        fun JsonElement?.asTrimmedText(): String? {
            val primitive = this as? JsonPrimitive ?: return null
            if (primitive is JsonNull) return null
            val raw = if (primitive.isString) primitive.content else primitive.toInvariantString() ?: return null
            val trimmed = raw.trim { it.isWhitespace() }
            // "N/A" is treated the same as a missing value.
            return trimmed.ifEmpty { null }.takeUnless { it == "N/A" }
        }

        // Unicode decimal digits, letter numbers and other numeric characters
        private fun Char.isNumeric(): Boolean {
            val type = Character.getType(this)
            return type == Character.DECIMAL_DIGIT_NUMBER.toInt() || type == Character.LETTER_NUMBER.toInt() || type == Character.OTHER_NUMBER.toInt()
        }

        fun JsonElement?.asInt(): Int? {
            asPrimitive()?.let { primitive ->
                primitive.booleanOrNull?.let { return if (it) 1 else 0 }
                primitive.content.toLongOrNull()?.let { return it.toInt() }
                return primitive.content.toDoubleOrNull()?.toInt()
            }
            val text = asTrimmedText() ?: return null
            val digits = text.takeWhile { it.isNumeric() }
            // Only the leading run of numeric characters counts, and it must be ASCII: "12 of 14"
            // gives 12, while a leading Roman numeral character gives null.
            return if (digits.all { it in '0'..'9' } && digits.isNotEmpty()) digits.toIntOrNull() else null
        }

        fun JsonElement?.asDouble(): Double? {
            asPrimitive()?.let { primitive ->
                primitive.booleanOrNull?.let { return if (it) 1.0 else 0.0 }
                return primitive.content.toDoubleOrNull()
            }
            val text = asTrimmedText() ?: return null
            // The pattern admits only plain decimal or exponent forms, so words such as "NaN" or
            // "Infinity" are rejected.
            return if (text.matches(numberPattern)) text.toDoubleOrNull() else null
        }

        private fun JsonElement?.asBoolean(): Boolean? = asPrimitive()?.booleanOrNull

        fun String?.parseYear(): Int? {
            val value = this ?: return null
            if (value.codePointCount(0, value.length) < 4) return null
            val prefix = value.take(4)
            val year = prefix.toIntOrNull() ?: return null
            // "2019-05-12T10:00" gives 2019, while a prefix outside 1800..2200 gives null.
            return if (prefix.all { it in '0'..'9' || it == '+' || it == '-' } && year in 1800..2200) year else null
        }

        fun String?.normalizeDate(): String? {
            if (this == null || parseYear() == null) return null
            val prefix = take(10)
            // "2019-05-12" and "2019-05" are kept as they are, but "2019 May" falls back to
            // "2019".
            if (prefix.all { it.isNumeric() || it == '-' }) return prefix
            return take(4)
        }

        fun JsonElement?.collectFieldValues(fieldName: String = "name"): List<String> =
            asObjectList().mapNotNull { it[fieldName].asTrimmedText() }

        fun String?.trimToNull(): String? {
            if (isNullOrEmpty()) return null
            val stripped = HtmlHelper.htmlToText(this).trim()
            return stripped.ifEmpty { null }
        }

        fun JsonElement?.asUrl(): String? {
            val raw = asTrimmedText() ?: return null
            // The text must parse as a URI before entities are decoded, and unparseable text
            // yields null.
            val valid = runCatching { URI(raw) }.isSuccess
            return if (valid) BookSearchClient.decodeEntities(raw) else null
        }

        fun parseRelease(release: JsonObject, mediaType: MediaKind): MediaMetadataResult? {
            val id = release["id"].asTrimmedText() ?: return null
            val title = release["title"].asTrimmedText() ?: return null
            var date = release["date"].asTrimmedText()
            // When the release has no date of its own, the release group's first-release-date is
            // used.
            if (date == null) date = release["release-group"].asJsonObject()?.get("first-release-date")?.asTrimmedText()

            val genres = release["genres"].collectFieldValues()
            val media = release["media"].asObjectList()
            val tracks = media.flatMap { medium ->
                val discNumber = medium["position"].asInt()
                medium["tracks"].asObjectList().map { raw ->
                    val lengthMs = raw["length"].asDouble()
                    MediaMetadataTrack(
                        title = raw["title"].asTrimmedText().orEmpty(),
                        discNumber = discNumber,
                        trackNumber = raw["position"].asInt(),
                        duration = lengthMs?.let { it / 1000 },
                        artists = raw["artist-credit"].collectFieldValues(),
                    )
                }
            }

            val artists = release["artist-credit"].collectFieldValues()
            val year = date.parseYear()
            val normalizedDate = date.normalizeDate()
            val label = release["label-info"].asObjectList().firstNotNullOfOrNull { it["label"].asJsonObject()?.get("name").asTrimmedText() }
            val groupGenres = when {
                // Group genres are used only when the release lists none of its own.
                genres.isNotEmpty() -> emptyList()
                else -> release["release-group"].asJsonObject()?.get("genres").collectFieldValues()
            }
            val allGenres = genres + groupGenres
            val coverFront = release["cover-art-archive"].asJsonObject()?.get("front").asBoolean()
            // A missing or unreadable front flag still produces a cover URL; only an explicit
            // false suppresses it.
            val coverURL = if (coverFront != false) "https://coverartarchive.org/release/$id/front-500" else null
            val identifiers = mapOf("musicbrainz" to id)
            val reviewURL = "https://musicbrainz.org/release/$id"
            val trackCount = release["track-count"].asInt()
                ?: if (media.isEmpty()) null else media.mapNotNull { it["track-count"].asInt() }.sum()

            return MediaMetadataResult(
                source = MetadataSource.musicBrainz,
                id = id,
                type = mediaType,
                title = title,
                authors = artists,
                publisher = label,
                published = year,
                publicationDate = normalizedDate,
                coverURL = coverURL,
                identifiers = identifiers,
                genres = allGenres,
                reviewURL = reviewURL,
                trackCount = trackCount,
                tracks = tracks.takeIf { it.isNotEmpty() },
            )
        }
    }
}
