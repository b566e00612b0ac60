/*
 * Downloads a font's files through the repository and reports the result through two shared
 * Compose states, a message text and a failure flag. Success writes a localized message naming the
 * downloaded files and clears the flag; failure writes the repository's message for the error and
 * sets the flag.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.FontEntry
import com.garrelia.core.reader.GoogleFontsRepository
import kotlinx.coroutines.CoroutineScope

/** Download a font's files and report the outcome. */
internal class ImportFontTask(
    private val repository: GoogleFontsRepository,
    private val font: FontEntry,
    private val textState: MutableState<String>,
    private val flagState: MutableState<Boolean>,
) {

    /** Download and install [font], reporting success or failure. */
    suspend fun runSuspend(scope: CoroutineScope) {
        // runCatching sends any exception thrown by the download to the failure branch instead of
        // letting it leave the coroutine.
        runCatching { repository.downloadFontFiles(font) }
            .onSuccess { files ->
                val formatted = files.joinToString(separator = ", ")
                // Two files "a.ttf" and "b.ttf" become "a.ttf, b.ttf".
                val arg = formatted
                storeText(
                    textState,
                    Localizer.localize(
                    "%1\$@ imported. Choose it in a book's Themes & Settings › Font › Your Fonts, or under Fonts.",
                        arrayOf(arg)))
                readVisible(flagState, false)
            }
            .onFailure {
                val failure = it
                storeText(textState, GoogleFontsRepository.messageOf(failure))
                readVisible(flagState, true)
            }
    }
}

private fun storeText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun readVisible(state: MutableState<Boolean>, failed: Boolean) {
    state.value = failed
}
