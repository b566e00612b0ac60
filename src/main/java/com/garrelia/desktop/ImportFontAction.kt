package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.reader.FontEntry
import com.garrelia.core.reader.GoogleFontsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A click launches the font import in [scope]. */
internal class ImportFontAction(
    private val scope: CoroutineScope,
    private val repository: GoogleFontsRepository,
    private val font: FontEntry,
    private val textState: MutableState<String>,
    private val flagState: MutableState<Boolean>,
) : () -> Unit {

    /** Launch the import of [font], reporting the outcome through the shared message. */
    fun launchImport() {
        // The import runs in scope, so the click returns at once, and cancelling scope stops an
        // import still running.
        scope.launch {
            // Each click builds a new task, so two clicks start two separate imports.
            ImportFontTask(repository, font, textState, flagState).runSuspend(this)
        }
    }

    /** Runs [launchImport]. */
    override fun invoke() = launchImport()
}
