/*
 * Loads one page's note into a shared snapshot map that serves as a cache. It fetches on
 * Dispatchers.IO only when loading is enabled and the page is not yet cached, then prunes entries
 * far from this page via BoxedText.removeFarEntries.
 */
package com.garrelia.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garrelia.core.notes.BoxedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NoteCacheLoader(
    private val shouldLoad: Boolean,
    private val notes: SnapshotStateMap<Int, BoxedText>,
    private val pageIndex: Int,
    private val pageSource: PageSource,
) {

    suspend fun loadNoteIntoCache(scope: CoroutineScope) {
        // Repeated calls for a page whose note is already cached return without fetching.
        if (!shouldLoad || notes[pageIndex] != null) return
        // A null result, including an exception swallowed by fetchNote, returns early and leaves
        // the map untouched.
        val note = withContext(Dispatchers.IO) {
            NoteFetcher(pageSource, pageIndex).fetchNote(this)
        } ?: return
        notes[pageIndex] = note
        BoxedText.removeFarEntries(notes, pageIndex)
    }

    class NoteFetcher(
        private val pageSource: PageSource,
        private val pageIndex: Int,
    ) {

        fun fetchNote(scope: CoroutineScope): BoxedText? =
            runCatching { pageSource.getPageNotes(pageIndex) }.getOrNull()
    }
}
