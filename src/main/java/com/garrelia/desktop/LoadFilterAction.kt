/*
 * Loads the shelf entries for the destination's target and replaces the state list with them, as
 * pairs of send target and text.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.export.BookExporter
import com.garrelia.core.export.CopyDestination
import com.garrelia.core.export.SendTarget

internal class LoadFilterAction(
    private val exporter: BookExporter,
    private val destination: CopyDestination,
    private val state: MutableState<List<Pair<SendTarget, String>>>,
) {
    suspend operator fun invoke() {
        // If loading throws, the state keeps its previous list.
        state.value = exporter.loadShelfEntries(destination.target)
    }
}
