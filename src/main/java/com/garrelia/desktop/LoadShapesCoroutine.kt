/*
 * Works only for offline sessions in a paginated format that have a page source. It takes
 * width-to-height ratios at the page positions SpreadDetector samples and awaits them through the
 * render queue under "shapes". The ratios set the scrolling flag. That flag, the book's
 * spreadsAtSpine value and whether preferences already hold settings for this book then decide
 * whether spreadsAtSpine is turned off.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.PageTurnGate
import com.garrelia.core.reader.SpreadDetector
import com.garrelia.core.reader.PageRenderQueue

// Measures sampled page shapes for paginated offline books and updates the spread settings.
internal class LoadShapesCoroutine(val page:PageSource?,val session:BookSession,val event: PageRenderQueue,val libraryController: LibraryController,val shapesFlag:androidx.compose.runtime.MutableState<Boolean>) {
    suspend fun invoke(scope:kotlinx.coroutines.CoroutineScope) {
        val pages = page ?: return
        if (!PageTurnGate.isPaginatedFormat(session.file.formatName) || session.online) return
        // A null result ends the call before the flag or the settings are touched.
        val shapes = event.await("shapes") { pageAspectRatios(pages,scope) } ?: return
        PagesReaderUi.setScrolling(shapesFlag, SpreadDetector.isMostlyDark(shapes))
        // isDirty reads the flag after setScrolling has just written it, so these two steps must
        // stay in this order.
        val chord = PageTurnGate.isChordPressed( PagesReaderUi.isDirty(shapesFlag), BookSettingsUpdater.settingsFor(libraryController, session.book).spreadsAtSpine, libraryController.currentPreferences().bookSettings.containsKey(session.book.key))
        if (chord) BookSettingsUpdater.updateBookSettings(libraryController, session.book) { it.copy(spreadsAtSpine = false) }
    }

    private fun pageAspectRatios(pages:PageSource,scope:kotlinx.coroutines.CoroutineScope): List<Double> = buildList {
        SpreadDetector.samplePositions(pages.pageCount).forEach { i ->
            // Pages whose size cannot be read or whose height is not positive are skipped.
            val sz = try { pages.getPageSize(i) } catch (_: Throwable) { null }
            if (sz != null) {
                val (W, H) = sz
                // For a 600 by 800 page this adds 0.75.
                if (H > 0) add(W / H)
            }
        }
    }
}
