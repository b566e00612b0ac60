package com.garrelia.desktop

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Collects snapshotFlow { buildState(controller) } and hands each new
// state to the server.
class SnapshotCollectLambda(
    private val server: MprisServer,
    private val controller: LibraryController,
) {
    suspend fun runAction(scope: CoroutineScope) {
        // Initial connect runs on the IO dispatcher.
        withContext(Dispatchers.IO) { server.connect() }

        // Collection starts only after connect returns. snapshotFlow emits once at first and then
        // only when buildState's result changes.
        snapshotFlow { buildSpeechRequest(controller) }.collect { snap -> server.setTrack(snap) }
    }
}
