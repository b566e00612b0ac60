package com.garrelia.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A note's [MarkLink], when it carries a usable one. */
val ReadingNote.link: MarkLink? get() = MarkLink.fromJson(extra?.get("link"))?.takeIf { it.isUsable() }

/** Whoever wrote the note, when its extras name one. */
val ReadingNote.author: MarkAuthor? get() = MarkAuthor.parse(extra?.get("author"))

/** This note with its link replaced, cleared when there is none or it is unusable. */
fun ReadingNote.withLink(link: MarkLink?): ReadingNote =
    withField("link", link?.takeIf { it.isUsable() }?.toJson())

/**
 * This note stamped with [author] when it carries none. A note that already
 * names an author keeps it.
 */
fun ReadingNote.withAuthorIfMissing(author: MarkAuthor?): ReadingNote =
    if (this.author != null || author == null) this else withAuthor(author)

/** This note carrying [author], or carrying none. */
fun ReadingNote.withAuthor(author: MarkAuthor?): ReadingNote =
    withField("author", author?.toJson())

/** This note carrying [value] under [key], or carrying none. */
private fun ReadingNote.withField(key: String, value: kotlinx.serialization.json.JsonElement?): ReadingNote {
    // A new map is built here, so the note's current extras map is not modified.
    val entries = (extra ?: emptyMap()).toMutableMap()
    if (value == null) entries.remove(key) else entries[key] = value
    // When the last field is removed, extra becomes null rather than an empty object.
    return copy(extra = entries.takeIf { it.isNotEmpty() }?.let { JsonObject(it) })
}

/** This note's [ReadingPosition]: its stored one when that agrees with the
 *  note, read off its page and range otherwise. */
val ReadingNote.location: ReadingPosition
    get() {
        // Every branch below checks the stored anchor against this, so it is computed first, even
        // when the locator is absent.
        val fallback = locationOf()
        // A locator that is missing or does not read as a position gives the location from the
        // page and range.
        val stored = ReadingPosition.parse(locator) ?: return fallback
        // Comic and text anchors must equal the derived position exactly. For example, a stored
        // TextOffset(40) on a note whose rangeStart is 12 yields TextOffset(12).
        return when (stored) {
            // A PDF anchor must agree with the note's own page.
            is ReadingPosition.PdfPage ->
                if (fallback is ReadingPosition.PdfPage && fallback.index == stored.index) stored else fallback
            is ReadingPosition.ComicPage -> if (stored == fallback) stored else fallback
            is ReadingPosition.TextOffset -> if (stored == fallback) stored else fallback
            // An EPUB anchor counts only for a note without a page.
            is ReadingPosition.EpubCFI -> if (page == null) stored else fallback
        }
    }

/** This note's location as its page and range say it -- the PDF page in a PDF,
 *  the comic page for other paged notes, the text offset otherwise. */
private fun ReadingNote.locationOf(): ReadingPosition =
    if (page != null && format == BookFormat.pdf) ReadingPosition.PdfPage(page)
    else if (page != null) ReadingPosition.ComicPage(page)
    else ReadingPosition.TextOffset(rangeStart ?: 0)

/** This note with [json] as its locator, when it is an object that reads as a
 *  position; unchanged otherwise. */
fun ReadingNote.withData(json: JsonElement?): ReadingNote {
    // JSON that is null or not an object leaves the note as it is.
    val locatorObject = json as? JsonObject ?: return this
    // An object that does not parse as a position is ignored too, so this path never stores a
    // locator that [location] would discard on parse.
    if (ReadingPosition.parse(locatorObject) == null) return this
    return copy(locator = locatorObject)
}

/** This note's text range set to [start]..[end] under [chapterPath], quoting
 *  [newQuote] when given. No clamping is done here. */
fun ReadingNote.withRange(chapterPath: String, start: Int, end: Int, newQuote: String? = quote): ReadingNote =
    copy(quote = newQuote, chapterPath = chapterPath, rangeStart = start, rangeEnd = end)
