package com.garrelia.core.readers

import com.garrelia.core.home.VocabularyRemoval
import com.garrelia.core.home.VocabularyTranslation
import com.garrelia.core.home.VocabularyWord
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingPosition
import com.garrelia.core.model.ReadingProgress
import com.garrelia.core.model.location
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Encodes and decodes reading progress, notes and vocabulary entries as
 * JSON. Every date is stored as seconds since 2001-01-01 00:00:00 UTC.
 */
object ReadingJsonCodec {

    /** Keys that have dedicated fields on [ReadingNote]; every other key
     *  is kept in [ReadingNote.extra]. */
    private val reservedKeys = setOf(
        "id", "bookId", "format", "locator", "locationLabel", "text",
        "color", "createdAt", "updatedAt", "quote", "chapterPath",
        "rangeStart", "rangeEnd", "style",
    )

    /**
     * The "reference date" epoch (2001-01-01 00:00:00 UTC) in Unix
     * seconds. The format stores every date as seconds-since-this-epoch.
     */
    private const val referenceTimeOffset: Double = 978307200.0

    /**
     * Example: 1_000_000_000_000 ms gives 1_000_000_000 − 978_307_200 = 21_692_800.0 seconds.
     * Times before 2001 come out negative.
     */
    fun toReferenceTime(epochMillis: Long): Double =
        epochMillis.toDouble() / 1000.0 - referenceTimeOffset

    /**
     * Rounds to the nearest millisecond, so 21_692_800.0 maps back to exactly 1_000_000_000_000 ms
     * despite the double arithmetic.
     */
    fun fromReferenceTime(refTime: Double): Long =
        Math.round((refTime + referenceTimeOffset) * 1000.0)

    // ----- reading position --------------------------------------------

    /**
     * `{page, scroll[, fraction], savedAt}`.
     */
    fun encodeProgress(progress: ReadingProgress): JsonObject = buildJsonObject {
        put("page", progress.page)
        put("scroll", progress.scroll)
        // The fraction key is omitted when null, and decoding then returns a null fraction.
        progress.fraction?.let { put("fraction", it) }
        // savedAt is written for other readers; decodeProgress ignores it.
        put("savedAt", toReferenceTime(progress.updatedAt))
    }

    /**
     * Decode a `{page, scroll, fraction, savedAt}` object into
     * [ReadingProgress]; a missing `scroll` becomes 0. Returns null when the
     * object isn't a JSON object or its `page` is missing. `savedAt` is not
     * read: [updatedAtFallback] is always used as the update time.
     */
    fun decodeProgress(element: JsonElement, updatedAtFallback: Long): ReadingProgress? {
        val obj = (element as? JsonObject) ?: return null
        // Without an integer page there is no position, so the whole entry is rejected.
        val page = obj.getInt("page") ?: return null
        val scroll = obj.getDouble("scroll") ?: 0.0
        return ReadingProgress(
            page = page,
            scroll = scroll,
            fraction = obj.getDouble("fraction"),
            updatedAt = updatedAtFallback,
        )
    }

    // ----- full-entry encode/decode ------------------------------------

    /**
     * Encode a [ReadingNote] as `{id, bookId, format, locator,
     * locationLabel?, text, color, createdAt, updatedAt, quote?,
     * chapterPath?, rangeStart?, rangeEnd?, style?}` + any unknown keys
     * captured in [ReadingNote.extra].
     */
    fun encodeNote(note: ReadingNote): JsonObject {
        // Reserved keys are skipped here, so a known optional field that is null on the note stays
        // absent rather than coming back from extra.
        val obj = mutableMapOf<String, JsonElement>().apply {
            // Re-inject unknown keys first so a known key always wins.
            note.extra?.forEach { (k, v) ->
                if (k !in reservedKeys) this[k] = v
            }
            put("id", JsonPrimitive(note.id))
            put("bookId", JsonPrimitive(note.bookId))
            put("format", JsonPrimitive(note.format.name))
            put("locator", note.location.toJson())
            note.locationLabel?.let { put("locationLabel", JsonPrimitive(it)) }
            put("text", JsonPrimitive(note.text))
            put("color", JsonPrimitive(note.color.name))
            put("createdAt", JsonPrimitive(toReferenceTime(note.createdAt)))
            put("updatedAt", JsonPrimitive(toReferenceTime(note.updatedAt)))
            note.quote?.let { put("quote", JsonPrimitive(it)) }
            note.chapterPath?.let { put("chapterPath", JsonPrimitive(it)) }
            note.rangeStart?.let { put("rangeStart", JsonPrimitive(it)) }
            note.rangeEnd?.let { put("rangeEnd", JsonPrimitive(it)) }
            note.style?.let { raw ->
                put("style", applyStyle(note, raw))
            }
        }
        // mutableMapOf keeps insertion order, so unknown keys come before the known ones in the
        // written object.
        return JsonObject(obj)
    }

    /**
     * Decode a note row into a [ReadingNote]. Returns null when the object
     * isn't a JSON object or its `id` is missing. [createdAtFallback] is
     * used when `createdAt` is missing and always as the update time.
     */
    fun decodeNote(
        element: JsonElement,
        bookId: String,
        format: BookFormat,
        createdAtFallback: Long,
    ): ReadingNote? {
        val obj = (element as? JsonObject) ?: return null
        val id = obj.getString("id") ?: return null

        val raw = obj["locator"]
        val rawObj = raw as? JsonObject

        // Page index from a `pdfPage` or, failing that, a `comicPage` locator.
        val pdfPageIndex: Int? = (rawObj?.get("pdfPage") as? JsonObject)?.getInt("index")
            ?: (rawObj?.get("comicPage") as? JsonObject)?.getInt("_0")

        // Only a numeric createdAt is converted; anything else uses the fallback.
        val createdAt = obj.getDouble("createdAt")?.let(::fromReferenceTime) ?: createdAtFallback

        // Preserve unknown keys for write-back.
        val extra = obj
            .filterKeys { it !in reservedKeys }
            .takeIf { it.isNotEmpty() }
            ?.let(::JsonObject)

        // The match is case-sensitive on the enum name; a missing, non-string or unknown colour
        // decodes as yellow.
        val colorName = obj.getString("color")
        val color = colorName?.let { name ->
            NoteColor.entries.firstOrNull { it.name == name }
        } ?: NoteColor.yellow

        // A style that is not a JSON object is dropped.
        val style = obj["style"] as? JsonObject
        // Keep the locator only when it parses as a reading position.
        val nullableLocator = rawObj?.takeIf { ReadingPosition.parse(it) != null }

        // The stored updatedAt is never read; the caller's fallback always becomes the update
        // time.
        return ReadingNote(
            id = id,
            bookId = bookId,
            format = format,
            locationLabel = obj.getString("locationLabel"),
            text = obj.getString("text") ?: "",
            color = color,
            createdAt = createdAt,
            updatedAt = createdAtFallback,
            quote = obj.getString("quote"),
            chapterPath = obj.getString("chapterPath"),
            rangeStart = obj.getInt("rangeStart"),
            rangeEnd = obj.getInt("rangeEnd"),
            page = pdfPageIndex,
            style = style,
            extra = extra,
            locator = nullableLocator,
        )
    }

    // ----- vocabulary entries ------------------------------------------

    /**
     * Vocabulary entry as a top-level JSON value. Optional fields are
     * omitted when null.
     */
    fun encodeWord(word: VocabularyWord): JsonObject = buildJsonObject {
        put("id", word.id)
        put("word", word.word)
        word.translation?.let { put("translation", it) }
        word.language?.let { put("language", it) }
        word.translationLanguage?.let { put("translationLanguage", it) }
        word.moreTranslations?.let { more ->
            put("moreTranslations", JsonArray(buildList {
                more.forEach { t ->
                    add(buildJsonObject {
                        t.language?.let { put("language", it) }
                        put("text", t.text)
                    })
                }
            }))
        }
        word.sentence?.let { put("sentence", it) }
        word.bookId?.let { put("bookId", it) }
        word.bookTitle?.let { put("bookTitle", it) }
        word.format?.let { put("format", it) }
        word.chapterPath?.let { put("chapterPath", it) }
        word.rangeStart?.let { put("rangeStart", it) }
        put("added", toReferenceTime(word.added))
        put("lastMet", toReferenceTime(word.lastMet))
        put("met", word.met)
        word.learnt?.let { put("learnt", toReferenceTime(it)) }
        // changedAt is written but decodeWord replaces it with syncedAt.
        word.changedAt?.let { put("changedAt", toReferenceTime(it)) }
    }

    /**
     * Decode a vocabulary entry JSON object. Tolerant of every key being
     * missing except `word` and `added` (which are required). [idFallback]
     * is used as the id and [syncedAt] as the change time.
     */
    fun decodeWord(
        element: JsonElement,
        idFallback: String,
        syncedAt: Long,
    ): VocabularyWord? {
        val obj = (element as? JsonObject) ?: return null
        val wordText = obj.getString("word") ?: return null
        val added = obj.getDouble("added") ?: return null
        val addedMs = fromReferenceTime(added)
        // With no lastMet, the entry counts as last met when it was added.
        val lastMetMs = obj.getDouble("lastMet")?.let(::fromReferenceTime) ?: addedMs
        // A missing or non-integer count is treated as met once.
        val met = obj.getInt("met") ?: 1
        val learnt = obj.getDouble("learnt")?.let(::fromReferenceTime)
        // Translations without a string text are dropped, and an empty result becomes null so
        // re-encoding omits the key.
        val more = (obj["moreTranslations"] as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.let { t ->
                val text = t.getString("text") ?: return@mapNotNull null
                VocabularyTranslation(language = t.getString("language"), text = text)
            } }
            ?.takeIf { it.isNotEmpty() }
        // The id and change time come from the caller, never from the stored object.
        return VocabularyWord(
            id = idFallback,
            word = wordText,
            translation = obj.getString("translation"),
            language = obj.getString("language"),
            translationLanguage = obj.getString("translationLanguage"),
            sentence = obj.getString("sentence"),
            bookId = obj.getString("bookId"),
            bookTitle = obj.getString("bookTitle"),
            format = obj.getString("format"),
            chapterPath = obj.getString("chapterPath"),
            rangeStart = obj.getInt("rangeStart"),
            added = addedMs,
            lastMet = lastMetMs,
            met = met,
            learnt = learnt,
            changedAt = syncedAt,
            moreTranslations = more,
        )
    }

    /**
     * Decode a sync-store removal tombstone. Returns null unless the JSON
     * carries `removed: true` and a `word` field.
     */
    fun decodeRemoval(element: JsonElement, idFallback: String, syncedAt: Long): VocabularyRemoval? {
        val obj = (element as? JsonObject) ?: return null
        // A missing or non-boolean flag means the entry is not a tombstone.
        val removed = (obj["removed"] as? JsonPrimitive)?.booleanOrNull ?: false
        if (!removed) return null
        val word = obj.getString("word") ?: return null
        return VocabularyRemoval(
            id = idFallback,
            word = word,
            language = obj.getString("language"),
            timestamp = syncedAt,
        )
    }

    // ----- private helpers ---------------------------------------------

    /** Sync the style's highlight colour to the note's colour. A style
     *  with a custom colour is left unchanged. */
    private fun applyStyle(note: ReadingNote, style: JsonObject): JsonObject {
        // A style that does not parse is written back untouched.
        val s = NoteStyle.fromJson(style) ?: return style
        // The style is rewritten only when its highlight colour disagrees with the note and it has
        // no custom colour.
        return if (s.highlightColor != note.color && s.customColor == null) {
            s.withHighlightColor(note.color).mergeJson(style)
        } else {
            style
        }
    }

    /**
     * Only JSON strings count: a number or JSON null under the key yields null.
     */
    private fun JsonObject.getString(key: String): String? =
        (this[key] as? JsonPrimitive)?.let { if (it.isString) it.contentOrNull else null }
    /**
     * A fractional value or one outside the Int range yields null, not a truncated number.
     */
    private fun JsonObject.getInt(key: String): Int? =
        (this[key] as? JsonPrimitive)?.intOrNull
    /**
     * Unlike getString, this does not check isString, so a quoted numeric string also parses.
     */
    private fun JsonObject.getDouble(key: String): Double? =
        (this[key] as? JsonPrimitive)?.doubleOrNull
}
