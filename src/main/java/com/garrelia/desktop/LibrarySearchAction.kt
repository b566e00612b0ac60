/*
 * Starts a shelf sync on the exporter using the given records, copy target, query and send target.
 * The duplicate policy and the two toggles are read from Compose state when invoke runs, not when
 * the action is built. This means later edits in the UI are picked up.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.export.BookExporter
import com.garrelia.core.export.CopyTarget
import com.garrelia.core.export.DuplicatePolicy
import com.garrelia.core.export.ProgressTask
import com.garrelia.core.export.SendTarget
import com.garrelia.core.model.BookRecord

internal class LibrarySearchAction(
    private val exporter: BookExporter,
    private val task: ProgressTask,
    private val records: List<BookRecord>,
    private val target: CopyTarget,
    private val query: String,
    private val sendTarget: SendTarget,
    private val useFlag: Boolean,
    private val choice: MutableState<DuplicatePolicy>,
    private val flag: MutableState<Boolean>,
    private val option: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Arguments are positional and must follow syncShelf's parameter order. For example,
        // useFlag false with option true passes false as the last argument.
        exporter.syncShelf(
            task, records, target, query,
            sendTarget,
            choice.value,
            flag.value,
            // The option only counts when the caller enabled it
            useFlag && option.value,
        )
    }
}
