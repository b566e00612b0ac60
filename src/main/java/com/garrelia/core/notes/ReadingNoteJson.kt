package com.garrelia.core.notes

import com.garrelia.core.epub.Book
import com.garrelia.core.epub.TextDecoder
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.JsonFields
import com.garrelia.core.model.MarkAuthor
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.MarkStyle
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingPosition
import com.garrelia.core.model.appearanceOrDefault
import com.garrelia.core.model.author
import com.garrelia.core.model.link
import com.garrelia.core.model.location
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * KOReader-style JSON for a [ReadingNote] and the way back. EPUB highlights carry a
 * `spine_index` + EPUB-CFI pair; app-specific fields live in the `calibre_reader` block.
 */
object ReadingNoteJson {

    /** UTC ISO-8601 with millisecond precision. */
    private val ISO_FORMATTER: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /**
     * Always formats in UTC with exactly three fractional digits and a literal Z, whatever the
     * default zone is.
     */
    fun formatTimestamp(epochMillis: Long): String = ISO_FORMATTER.format(Instant.ofEpochMilli(epochMillis))

    /** Parses an offset or UTC ISO-8601 timestamp into epoch millis; null when blank or unparsable. */
    fun parseTimestamp(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // The offset form is tried first and the plain Instant form second; any parse exception
        // becomes null instead of propagating.
        return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }

    /** Whether [note] is an EPUB/KEPUB note with a usable range, i.e. one that gets EPUB CFIs. */
    fun isEpubBased(note: ReadingNote): Boolean =
        (note.format == BookFormat.epub || note.format == BookFormat.kepub) &&
            note.hasValidRange()

    /** The format discriminator: `EPUB`/`KEPUB` when EPUB-based and [isEpub] is set,
     * else the reserved `CRNOTES`. */
    fun formatKey(note: ReadingNote, isEpub: Boolean): String =
        if (isEpubBased(note) && isEpub) note.format.name.uppercase(Locale.ROOT) else "CRNOTES"

    fun toJson(note: ReadingNote, book: Book?, userNote: String? = null): JsonObject {
        val isEpub = isEpubBased(note)
        val map = LinkedHashMap<String, JsonElement>()
        map["type"] = JsonPrimitive("highlight")
        map["uuid"] = JsonPrimitive(note.id)
        map["timestamp"] = JsonPrimitive(formatTimestamp(note.updatedAt))
        // A null quote is written as "". fromJson turns an empty highlighted_text back into null.
        map["highlighted_text"] = JsonPrimitive(note.quote ?: "")
        map["style"] = buildStyleJson(note)
        // A blank note is omitted. On import a highlight without notes gets "" as its text.
        if (note.text.isNotBlank()) map["notes"] = JsonPrimitive(note.text)
        if (!note.locationLabel.isNullOrEmpty()) {
            map["toc_family_titles"] = JsonArray(listOf(JsonPrimitive(note.locationLabel)))
        }

        // Decode the chapter once for the CFI pair and the quote context.
        val chap: String? = if (isEpub && book != null) {
            note.chapterPath?.let { book.getResource(it)?.let { res -> TextDecoder.decode(res.data) } }
        } else null
        val spineIdx: Int? = note.chapterPath?.let { book?.spineIndexOf(it) }

        // chap is non-null only when isEpubBased passed, which includes hasValidRange; the !! on
        // the range below relies on that.
        if (chap != null && spineIdx != null && book != null) {
            val start = EpubCfiResolver.offsetToCfi(note.rangeStart!!, chap)
            val end = EpubCfiResolver.offsetToCfi(note.rangeEnd!!, chap, true)
            // The spine fields are written only when both CFIs resolve, so a reader never sees
            // half a pair.
            if (start != null && end != null) {
                map["spine_index"] = JsonPrimitive(spineIdx)
                map["spine_name"] = JsonPrimitive(book.spine[spineIdx].path)
                map["start_cfi"] = JsonPrimitive(start)
                map["end_cfi"] = JsonPrimitive(end)
            }
        }

        val extra = LinkedHashMap<String, JsonElement>()
        // The enum name is written as is, not uppercased as in formatKey, because fromJson matches
        // it exactly against BookFormat names.
        extra["format"] = JsonPrimitive(note.format.name)
        extra["created"] = JsonPrimitive(formatTimestamp(note.createdAt))
        if (note.chapterPath != null) extra["path"] = JsonPrimitive(note.chapterPath)

        // Quote context around the selection, emitted only when the range still
        // matches the stored quote.
        if (chap != null) {
            val plain = HtmlTextExtractor.toPlainText(chap)
            val s = note.rangeStart!!
            val e = note.rangeEnd!!
            // The bounds are checked before substring so a stale range cannot throw. If the
            // chapter no longer yields the stored quote at s..e, no context is written. For
            // example, s=10 and e=15 need plain.length >= 15 and a 5-character quote.
            if (s >= 0 && e > s && e <= plain.length && plain.substring(s, e) == note.quote) {
                val context = QuoteContext.around(s, e, plain)
                extra["before"] = JsonPrimitive(context.before)
                extra["after"] = JsonPrimitive(context.after)
            }
        }

        // The flattened character range itself.
        if (note.rangeStart != null) extra["start"] = JsonPrimitive(note.rangeStart)
        if (note.rangeEnd != null) extra["end"] = JsonPrimitive(note.rangeEnd)

        if (note.locationLabel != null) extra["label"] = JsonPrimitive(note.locationLabel)

        // App-specific style, stamped with the note's color.
        note.style?.let { extra["style"] = applyStyle(note, it) }

        // The note's link and author, when present.
        note.link?.let { extra["link"] = it.toJson() }
        note.author?.let { extra["author"] = it.toJson() }

        // Format-agnostic locator.
        extra["locator"] = note.location.toJson()

        // Optional `user` field.
        if (!userNote.isNullOrEmpty()) extra["user"] = JsonPrimitive(userNote)
        // Everything app-specific sits under one key, leaving the root fields as plain KOReader
        // ones.
        map["calibre_reader"] = JsonObject(extra)

        return JsonObject(map)
    }

    /**
     * The exported `calibre_reader.style`: the note's stored [style] with its highlight
     * color replaced by [ReadingNote.color] unless it uses a custom color.
     */
    private fun applyStyle(note: ReadingNote, style: JsonObject): JsonObject {
        val parsed = NoteStyle.fromJson(style) ?: return style
        // A custom color keeps the stored color. Otherwise the exported style always carries
        // note.color.
        val stamped = if (parsed.highlightColor != note.color && parsed.customColor == null) {
            parsed.withHighlightColor(note.color)
        } else parsed
        return stamped.mergeJson(style)
    }

    /** The exported JSON for a removed note: id, timestamp, `removed: true` at the root,
     * and the optional `user`. */
    fun removedNoteJson(id: String, at: Long, userNote: String?): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        map["type"] = JsonPrimitive("highlight")
        map["uuid"] = JsonPrimitive(id)
        map["timestamp"] = JsonPrimitive(formatTimestamp(at))
        map["removed"] = JsonPrimitive(true)
        if (!userNote.isNullOrEmpty()) {
            map["calibre_reader"] = JsonObject(mapOf("user" to JsonPrimitive(userNote)))
        }
        return JsonObject(map)
    }

    /**
     * Parses a KOReader-compatible highlight/bookmark [obj] into an outcome, or null when
     * the uuid is missing or the type is neither highlight nor bookmark. CFI offsets are
     * resolved against [book] when given.
     */
    fun fromJson(
        obj: JsonObject,
        bookId: String,
        fallbackFormat: BookFormat,
        book: Book?,
    ): ParseResult? {
        // An empty uuid is treated like a missing one.
        val uuid = JsonFields.getString(obj, "uuid")?.takeIf { it.isNotEmpty() } ?: return null
        // A missing or unparsable timestamp becomes 0 rather than rejecting the entry.
        val updated = parseTimestamp(JsonFields.getString(obj, "timestamp")) ?: 0L
        // A root `removed: true` marks a deletion.
        if (JsonFields.getBoolean(obj, "removed") == true) {
            return ParseResult.Removed(uuid, updated)
        }
        // The type is checked only after the removal test, so a removal record is accepted
        // whatever its type. A missing type means highlight.
        val type = JsonFields.getString(obj, "type") ?: "highlight"
        if (type != "highlight" && type != "bookmark") return null
        val cr = obj["calibre_reader"] as? JsonObject ?: JsonObject(emptyMap())

        val fmtStr = JsonFields.getString(cr, "format")
        // An unknown or differently cased format name falls back to fallbackFormat.
        val format = fmtStr?.let { s -> BookFormat.entries.firstOrNull { it.name == s } } ?: fallbackFormat
        val highlighted = JsonFields.getString(obj, "highlighted_text")?.takeIf { it.isNotEmpty() }
        // A bookmark without notes uses its title as the text.
        var text = JsonFields.getString(obj, "notes")
            ?: if (type == "bookmark") (JsonFields.getString(obj, "title") ?: "") else ""

        var start = JsonFields.getInt(cr, "start")
        var end = JsonFields.getInt(cr, "end")
        var path = JsonFields.getString(cr, "path")

        // Resolve path and range from the spine and CFIs when the stored ones are missing.
        if ((path == null || start == null) && book != null) {
            // This path runs only when the app's own path or start is absent. spine_name wins over
            // spine_index, and the index is bounds-checked before use.
            val idxFromName = JsonFields.getString(obj, "spine_name")?.let { book.spineIndexOf(it) }
            val spine = idxFromName
                ?: JsonFields.getInt(obj, "spine_index")?.takeIf { it in book.spine.indices }
            val chap = spine?.let { si ->
                book.getResource(book.spine[si].path)?.let { res -> TextDecoder.decode(res.data) }
            }
            if (spine != null && chap != null) {
                path = book.spine[spine].path
                // Both offsets come from the CFIs here, replacing any stored end.
                start = JsonFields.getString(obj, "start_cfi")?.let { EpubCfiResolver.cfiToOffset(it, chap) }
                end = JsonFields.getString(obj, "end_cfi")?.let { EpubCfiResolver.cfiToOffset(it, chap) }
                // The fallback takes the first occurrence of the quote in the chapter text, which
                // may not be the marked one when the quote repeats. For example, a 3-character
                // quote found at 42 gives the range 42..45.
                if ((start == null || end == null || end <= start) && highlighted != null) {
                    val at = HtmlTextExtractor.toPlainText(chap).indexOf(highlighted)
                    if (at >= 0) {
                        start = at
                        end = at + highlighted.length
                    }
                }
            }
        }
        // Without a resolvable book, the raw spine_name still serves as the path.
        if (path == null) path = JsonFields.getString(obj, "spine_name")

        // Page number from a page-based locator.
        val locObj = cr["locator"] as? JsonObject
        val loc = locObj?.let { ReadingPosition.parse(it) }
        val nonEpubPage = when (loc) {
            is ReadingPosition.PdfPage -> loc.index
            is ReadingPosition.ComicPage -> loc.index
            else -> null
        }

        // Display label falls back to the last crumb of `toc_family_titles`.
        val label = JsonFields.getString(cr, "label")
            ?: (obj["toc_family_titles"] as? JsonArray)?.lastOrNull()?.let { (it as? JsonPrimitive)?.content }

        // The app's own style wins; else the KOReader builtin style.
        val styleObj = cr["style"] as? JsonObject
        val richStyle: NoteStyle? = NoteStyle.fromJson(styleObj)
        // The app's style takes precedence over the KOReader builtin style.
        val style = richStyle ?: parseStyle(obj["style"])
        // A KOReader `style` alone still carries a color.
        val noteColor = (richStyle?.highlightColor) ?: (style?.highlightColor) ?: NoteColor.yellow

        // Keep the style only when it adds more than the color; a color-only style is
        // rebuilt from `color` on export.
        val richStyleToKeep: JsonObject? = if (richStyle != null) {
            // A color-only style with no unknown keys is dropped, because export rebuilds it from
            // color. A non-null richStyle means styleObj parsed, which the !! relies on.
            if (richStyle == NoteStyle(highlightColor = richStyle.highlightColor) &&
                styleObj!!.keys.all { k -> k in NoteStyle.KEYS }
            ) null else richStyle.mergeJson(styleObj)
        } else {
            // An unparsable app style is kept verbatim. A KOReader style is kept only when it
            // carries more than a color, such as a mark.
            styleObj ?: style?.takeIf { it != NoteStyle(highlightColor = it.highlightColor) }?.toJson()
        }

        val extras = JsonObject(
            buildMap {
                // A link that is not usable is dropped on import.
                MarkLink.fromJson(cr["link"])?.takeIf { it.isUsable() }?.let { put("link", it.toJson()) }
                MarkAuthor.parse(cr["author"])?.let { put("author", it.toJson()) }
            },
        )

        // Without its own created stamp, a note counts as created when it was last updated.
        val created = parseTimestamp(JsonFields.getString(cr, "created")) ?: updated
        return ParseResult.Parsed(
            ReadingNote(
                id = uuid,
                bookId = bookId,
                format = format,
                locationLabel = label,
                text = text,
                color = noteColor,
                createdAt = created,
                updatedAt = updated,
                quote = highlighted,
                chapterPath = path,
                rangeStart = start,
                rangeEnd = end,
                page = nonEpubPage,
                style = richStyleToKeep,
                extra = extras.takeIf { it.isNotEmpty() },
                locator = locObj.takeIf { loc != null },
            ),
        )
    }

    /** The surrounding-text context from the `calibre_reader` block, or null when absent or empty. */
    fun parseContext(obj: JsonObject): QuoteContext? {
        val cr = obj["calibre_reader"] as? JsonObject ?: return null
        // A missing side defaults to "". Null is returned only when both sides are empty.
        val ctx = QuoteContext(before = JsonFields.getString(cr, "before") ?: "", after = JsonFields.getString(cr, "after") ?: "")
        return ctx.takeIf { !it.isEmpty }
    }

    /** The `calibre_reader.user` value, or null. */
    fun getUserNote(obj: JsonObject): String? =
        (obj["calibre_reader"] as? JsonObject)?.let { JsonFields.getString(it, "user") }

    /** The KOReader `style` for [note]'s effective style. */
    fun buildStyleJson(note: ReadingNote): JsonObject = styleToJson(note.appearanceOrDefault())

    /** Serialize [style] to KOReader `{type,kind,which}`: a wavy or strike mark wins over
     * the color; colors map onto the nearest builtin. */
    fun styleToJson(style: NoteStyle): JsonObject {
        // A mark replaces the color on export. parseStyle reads wavy and strikeout back as red, so
        // the original color is lost.
        if (style.mark == MarkStyle.wavy) return builtinStyle("decoration", "wavy")
        if (style.mark == MarkStyle.strike) return builtinStyle("decoration", "strikeout")
        // Exhaustive over NoteColor, so adding a color does not compile until it is mapped here.
        // The mapping is lossy: teal is exported as blue and comes back as blue.
        val which = when (style.highlightColor) {
            NoteColor.yellow, NoteColor.orange, NoteColor.brown -> "yellow"
            NoteColor.green, NoteColor.mint -> "green"
            NoteColor.blue, NoteColor.teal, NoteColor.gray -> "blue"
            NoteColor.red, NoteColor.pink -> "red"
            NoteColor.purple -> "purple"
        }
        return builtinStyle("color", which)
    }

    private fun builtinStyle(kind: String, which: String): JsonObject = JsonObject(
        mapOf("type" to JsonPrimitive("builtin"), "kind" to JsonPrimitive(kind), "which" to JsonPrimitive(which)),
    )

    /** Parse a KOReader builtin `style` into a [NoteStyle] (`wavy` → red wavy); null without `which`. */
    fun parseStyle(element: JsonElement?): NoteStyle? {
        val obj = element as? JsonObject ?: return null
        val which = JsonFields.getString(obj, "which") ?: return null
        return when (which) {
            "wavy" -> NoteStyle(highlightColor = NoteColor.red, mark = MarkStyle.wavy)
            "strikeout" -> NoteStyle(highlightColor = NoteColor.red, mark = MarkStyle.strike)
            else -> NoteStyle(highlightColor = NoteColor.entries.firstOrNull { it.name == which } ?: NoteColor.yellow)
        }
    }

    /** Outcome of [fromJson]: a parsed note, or a removal marker carrying the doc's `timestamp`. */
    sealed class ParseResult {
        data class Parsed(val note: ReadingNote) : ParseResult()
        data class Removed(val noteId: String, val at: Long) : ParseResult()
    }
}
