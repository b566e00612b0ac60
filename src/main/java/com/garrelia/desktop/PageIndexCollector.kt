package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the viewer's displayed page index into [pageIndexState] while notes are visible. */
internal class PageIndexCollector(
    private val reader: ReaderController,
    private val pageIndexState: MutableState<Int>,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) = collectPageIndex(value)

    private suspend fun collectPageIndex(pair: Pair<Int, Int>) {
        // Only the first value of the pair is used.
        val newPageIndex = pair.first

        // While notes are visible, follow the displayed page
        if (reader.isNotesVisible && newPageIndex != pageIndexState.value) {
            // Written only on a real change, so an equal index causes no state write.
            pageIndexState.value = newPageIndex
        }
    }
}
