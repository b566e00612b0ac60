package com.garrelia.desktop

import androidx.compose.runtime.snapshotFlow
import com.garrelia.core.readers.ActivityReporter
import com.garrelia.core.readers.PresenceActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Maps player state to a [PresenceActivity], drops repeated
 * [snapshotFlow] emissions, and starts the presence report loop once.
 */
class ReaderStateHolder(
    private val host: LibraryController,
) {
    /** Presence report lifecycle. */
    val readerSource = ActivityReporter(
        signedIn = { host.navigationState.isSignedIn },
        activityProvider = { currentState() },
        notifier = { activity -> host.navigationState.client.sendPresence(activity) },
    )

    /**
     * The presence to report right now; read inside [snapshotFlow] so
     * state changes re-emit it.
     */
    fun currentState(): PresenceActivity {
        val settings = host.playbackController.current
        // Missing settings count as neither audio nor video.
        val audio = settings?.isAudio == true
        val video = settings?.isVideo == true
        // Audio without video, or any selection, sets the audio player; audio with video sets the
        // video player.
        return PresenceActivity.resolve(
            active = host.syncActive,
            reading = host.currentItem != null,
            listening = audio && !video || SelectionStore.hasSelection(),
            watching = audio && video,
            clubbing = host.navigationState.isInClubChat,
        )
    }

    private var collectJob: Job? = null

    /**
     * Starts the presence report loop and the state watcher; later calls
     * do nothing.
     */
    fun start() {
        // collectJob is the started flag, so both launches happen only on the first call.
        if (collectJob != null) return
        collectJob = host.scope.launch {
            readerSource.runReportLoop()
        }
        host.scope.launch {
            // Reading state inside snapshotFlow re-emits on state changes; distinctUntilChanged
            // keeps equal activities from triggering another report.
            snapshotFlow { currentState() }
                .distinctUntilChanged()
                .collect(ReaderStateCollector(this@ReaderStateHolder))
        }
    }
}
