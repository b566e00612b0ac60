package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReadingPositionTracker

/**
 * The write-back safety of [record] opened now: its saved place (chapter or page, and the share
 * through it) is written over only by a real move past the settle ([ReadingPositionTracker.advance]).
 */
internal fun placeTracker(app: AppState, record: BookRecord): ReadingPositionTracker {
    val saved = app.getReadingPlace(record)
    return ReadingPositionTracker(saved?.chapter ?: 0, saved?.scroll ?: 0.0, System.currentTimeMillis(), saved?.at)
}

/**
 * While [record] is open in [file], places synced from another device wait for it and are offered
 * over the pages ([SyncedPlaceOffer]); once it has opened at a place synced from elsewhere, going
 * back is offered. [go] moves to a chapter (or page) and the share through it.
 */
@Composable
internal fun SyncedPlaceBar(
    record: BookRecord,
    file: BookFile,
    pages: Int,
    paged: Boolean,
    modifier: Modifier,
    go: (Int, Double) -> Unit,
) {
    val sync = LocalAppState.current.syncController.progressSync
    DisposableEffect(record.key) {
        sync.lock(record.key)
        onDispose { sync.onBookClosed(record) }
    }
    var arrivalSeen by remember(record.key, file) { mutableStateOf(false) }
    SyncedPlaceOffer(
        sync, record, file, pages, paged,
        arrival = sync.getArrival(record, file)?.takeUnless { arrivalSeen },
        arrivalSeen = {
            arrivalSeen = true
            sync.clearArrival(record, file)
        },
        modifier = modifier,
    ) { page, share, _ -> go(page, share) }
}
