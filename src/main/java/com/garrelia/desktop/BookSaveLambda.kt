/*
 * Saves a book's non-audiobook formats through saveBookFiles, with the zip, cover and notes-legend
 * choices read from Compose state when invoke runs. It then clears savingBook, sets a status
 * message from the saved files and the failures, and calls stopPro last.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.io.File

/**
 * Saves the non-audiobook formats of [book] to [target], then shows the outcome as a status
 * message and calls [stopPro].
 */
internal class BookSaveLambda(
    private val state: AppState,
    private val book: BookRecord,
    private val formatNames: List<String>,
    private val target: File,
    private val includedNoteCount: Int,
    private val includedBookmarkCount: Int,
    private val supplementaryPaths: List<String>,
    private val supplementarySource: BookRecord?,
    private val stopPro: () -> Unit,
    private val zipped: MutableState<Boolean>,
    private val includeCover: MutableState<Boolean>,
    private val includeNotesLegend: MutableState<Boolean>,
    private val savingBook: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // For example, ["epub", "audiobook:m4b"] becomes ["epub"].
        val ebookFormats = formatNames.filterNot { it.startsWith("audiobook:") }
        val success =
            saveBookFiles(
                o = state,
                record = book,
                orderedFormats = ebookFormats,
                dir = target,
                zipped = zipped.value,
                withCover = includeCover.value,
                includeDetails = (includedNoteCount > 0 || includedBookmarkCount > 0) && includeNotesLegend.value,
                linkedEntry =
                    if (supplementaryPaths.isNotEmpty() && supplementarySource != null) {
                        // The supplementary entry is passed only when there is a source and at
                        // least one path; otherwise it is null.
                        supplementarySource to supplementaryPaths
                    } else {
                        null
                    },
            )
        savingBook.value = false
        state.statusMessage =
            when {
                // With no saved files, the message lists only the failures, joined by "; ".
                success.files.isEmpty() ->
                    Localizer.localize("Not saved: %1\$@", success.failures.joinToString("; "))
                // Some files were saved and some failed, so the message names the book, the folder
                // and the failures.
                success.failures.isNotEmpty() ->
                    Localizer.localize(
                        "Saved %1\$@ in %2\$@, but not everything could go: %3\$@",
                        book.title,
                        target.path,
                        success.failures.joinToString("; ")
                    )
                else -> Localizer.localize("Saved %1\$@ in %2\$@.", book.title, target.path)
            }
        // This runs after the status message has been set.
        stopPro()
    }
}
