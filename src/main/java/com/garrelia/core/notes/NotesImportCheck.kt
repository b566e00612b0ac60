package com.garrelia.core.notes

import com.garrelia.core.localization.Localizer.localize as tr
import com.garrelia.core.markup.MarkupPage
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote

/** The outcome of checking a notes import against a book: which notes fit, which were
 *  reworded, and which could not be placed.
 */
data class NotesImportCheck(
    val bookListID: String? = null,
    val markup: List<MarkupPage> = emptyList(),
    /** Whether the imported file is the same book; null when unknown. */
    val sameBook: Boolean? = null,
    /** The title the imported file carries. */
    val fileTitle: String? = null,
    /** The notes that fit this edition. */
    val fitting: List<ReadingNote> = emptyList(),
    /** Keyed by note id: the words the note was made on in its original edition. */
    val reworded: Map<String, String> = emptyMap(),
    /** The choice made for a reworded note, keyed by note id; absent =
     * [RewordChoice.withOriginalWords].
     */
    val rewordedChoices: Map<String, RewordChoice> = emptyMap(),
    val misplaced: List<ReadingNote> = emptyList(),
    /** Notes from other formats of the same title. */
    val otherFormat: List<ReadingNote> = emptyList(),
    val unchecked: List<ReadingNote> = emptyList(),
    val formatsMissing: List<BookFormat> = emptyList(),
) {
    /**
     * withOriginalWords is the default for any reworded note without a stored choice.
     */
    enum class RewordChoice { withOriginalWords, asIs, discard }

    /** The choice for the note with this id, [RewordChoice.withOriginalWords] unless one was set. */
    fun choiceFor(id: String): RewordChoice = rewordedChoices[id] ?: RewordChoice.withOriginalWords

    /** The fitting notes that have reworded words. */
    fun notesWithRewording(): List<ReadingNote> = fitting.filter { reworded[it.id] != null }

    /** The fitting notes after applying each reworded note's choice: the original words appended
     * to the note's text, the note left as is, or dropped for [RewordChoice.discard]. Notes
     * without reworded words pass through unchanged.
     */
    fun applyRewording(): List<ReadingNote> = fitting.mapNotNull { note ->
        val notice = reworded[note.id] ?: return@mapNotNull note
        // Only notes in fitting with a reworded entry reach here; reworded ids outside fitting
        // have no effect.
        when (choiceFor(note.id)) {
            RewordChoice.discard -> null
            RewordChoice.asIs -> note
            RewordChoice.withOriginalWords -> {
                // The note's original words are quoted into the localized sentence through the
                // %1$@ slot.
                val words = tr("In the edition this note was made in: “%1\$@”", notice)
                // Blank text is replaced; otherwise the words follow after an empty line, e.g.
                // "Nice" becomes "Nice\n\n" plus the sentence.
                note.copy(text = if (note.text.isBlank()) words else "${note.text}\n\n${words}")
            }
        }
    }

    /** The reworded fitting notes plus [unchecked], [misplaced] and [otherFormat]. */
    fun allNotes(): List<ReadingNote> = applyRewording() + unchecked + misplaced + otherFormat

    /** The reworded fitting notes and [unchecked], plus [misplaced] and [otherFormat] when
     * [withMisplaced] is set.
     */
    fun collectImportable(withMisplaced: Boolean): List<ReadingNote> =
        applyRewording() + unchecked + (if (withMisplaced) misplaced + otherFormat else emptyList())

    /**
     * Counts only misplaced and otherFormat; unchecked notes are not included.
     */
    val countNotFitting: Int get() = misplaced.size + otherFormat.size
}
