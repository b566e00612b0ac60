package com.garrelia.core.readers

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NoteAligner
import com.garrelia.core.notes.QuoteContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.min

/**
 * Converts between club notes and local [ReadingNote]s. Only club notes with a quote map to
 * positioned reading notes; the others stay on the club comments page.
 */
object ClubPostCodec {

    /**
     * The note id goes last so that splitting with a limit of 4 keeps any '|' inside it intact.
     */
    fun formatKey(clubId: Int, accountId: Int, noteId: String) = "$CLUB_KEY_PREFIX$clubId|$accountId|$noteId"

    fun isClubKey(key: String) = key.startsWith(CLUB_KEY_PREFIX)

    /** The club id encoded in a club note's format key, or null. */
    fun parseClubId(key: String): Int? =
        key.split("|", limit = 4).takeIf { it.size == 4 && it[0] == "club" }?.get(1)?.toIntOrNull()

    /** A club note's (original note id, creator account id) decoded from its format key, or null. */
    fun parseNoteRef(key: String): ClubPost.NoteRef? {
        // A key with fewer than four parts, or a first part other than "club", is rejected.
        val parts = key.split("|", limit = 4)
        if (parts.size != 4 || parts[0] != "club") return null
        // A non-numeric account part makes the whole key unparseable.
        return ClubPost.NoteRef(id = parts[3], author = parts[2].toIntOrNull() ?: return null)
    }

    /**
     * True when [note] was left by the account [accountId]. [ReadingNote.extra] may hold
     * `{"author": {"name": "...", "account": "..."}}`; the account must equal [accountId].
     * Notes without an author or account are treated as matching.
     */
    fun matchesAuthor(note: ReadingNote, accountId: Int): Boolean {
        val authorObj = note.extra?.get("author") as? JsonObject ?: return true
        val account = (authorObj["account"] as? JsonPrimitive)?.content ?: return true
        return account == accountId.toString()
    }

    /** Outbound: a local note -> a club note. Null when it has no quote/position to share. */
    fun buildClubNote(note: ReadingNote, chapters: ChapterIndex): ClubNote.SharedNote? {
        val quote = note.quote?.takeIf { it.isNotEmpty() } ?: return null
        val path = note.chapterPath ?: return null
        val start = note.rangeStart ?: return null
        // The first chapter whose path matches, ignoring case, is used.
        val index = chapters.paths.indexOfFirst { it.equals(path, ignoreCase = true) }
        if (index < 0) return null
        val text = chapters.texts[index]
        // A missing end means an empty range at the start, and the end is clamped to the chapter
        // length.
        val end = min(note.rangeEnd ?: start, text.length)
        // A start past the chapter end gets no context but is still shared.
        val ctx = if (start <= end) QuoteContext.around(start, end, text) else null
        return ClubNote.SharedNote(
            id = note.id,
            share = chapters.fractionAt(index, start),
            quote = quote,
            context = ctx,
            text = note.text,
            color = note.color.name,
            style = note.style,
            createdAt = note.createdAt,
            updatedAt = note.updatedAt,
        )
    }

    /**
     * Inbound: turns the quoted club [notes] into reading notes for [bookId] (of format [format])
     * and aligns them against the chapter texts. Merged notes are keyed
     * `club|<clubId>|<accountId>|<noteId>` — the note id is unique only within an account.
     *
     * @return the aligned notes to merge plus the club notes for the comments page: those the
     * aligner did not place and those without a quote.
     */
    fun mergeClubNotes(
        notes: List<ClubNote>,
        clubId: Int,
        chapters: ChapterIndex,
        bookId: String,
        format: BookFormat,
    ): Pair<List<ReadingNote>, List<ClubNote>> {
        // With no chapters nothing can be placed, so every club note stays on the comments page.
        if (chapters.paths.isEmpty()) return emptyList<ReadingNote>() to notes
        val merged = mutableListOf<ReadingNote>()
        val contextByKey = mutableMapOf<String, QuoteContext>()
        val postByKey = mutableMapOf<String, ClubNote>()
        notes.forEach { post ->
            val quote = post.quote?.takeIf { it.isNotEmpty() } ?: return@forEach
            val (index, offset) = chapters.locate(post.share)
            // The author id is part of the key because a note id is unique only within an account.
            val key = formatKey(clubId, post.author.id, post.id)
            merged += ReadingNote(
                id = key,
                bookId = bookId,
                format = format,
                text = post.text ?: "",
                color = NoteColor.entries.firstOrNull { it.name == post.color } ?: NoteColor.yellow,
                rangeStart = offset,
                rangeEnd = offset + quote.length,
                quote = quote,
                chapterPath = chapters.paths[index],
                style = post.style,
                extra = buildJsonObject {
                    put("author", buildJsonObject {
                        put("name", post.author.name)
                        put("account", "readers:" + post.author.id)
                    })
                },
            )
            // Only club notes that carry a context pass one to the aligner.
            post.noteContext?.let { contextByKey[key] = it }
            postByKey[key] = post
        }
        val pathsBySize = chapters.paths.zip(chapters.texts).toMap()
        val aligned = NoteAligner.alignNotes(merged, chapters.paths, contexts = contextByKey) { path ->
            pathsBySize[path]
        }
        // The club notes behind these stay on the comments page.
        val unplaced = aligned.misplaced + aligned.unchecked
        // Aligned notes are mapped back to their club notes by key, and ids with no club note are
        // dropped.
        val unplacedPosts = unplaced.mapNotNull { postByKey[it.id] }
        val leftovers = notes.filter { it.quote.isNullOrEmpty() }
        return aligned.fitting to (unplacedPosts + leftovers)
    }

    private const val CLUB_KEY_PREFIX = "club|"
}
