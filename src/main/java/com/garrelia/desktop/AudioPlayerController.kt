/*
 * Plays one audio file at a time through a PlaybackController, using a PlayerSink that builds a
 * fresh PlayerState for each loaded file and stops the previous one first. Playback-finished
 * callbacks are moved onto the Swing event thread, as are the controller's delayed actions through
 * one-shot Swing timers, so the controller is driven from a single thread. Each change the
 * controller reports bumps a Compose state counter, which lets the UI recompose without copying
 * player state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.media.DelayedRunner
import com.garrelia.core.media.PlaybackController
import com.garrelia.core.media.PlayerSink
import com.garrelia.core.model.BookRecord
import java.awt.event.ActionListener
import java.io.File
import javax.swing.SwingUtilities
import javax.swing.Timer

class AudioPlayerController {
    /**
     * Only its changes matter, not its value: onChanged increments it and observeChanges reads it
     * so Compose tracks it.
     */
    var tick by mutableIntStateOf(0)
        private set
    private var view: PlayerState? = null
    private var currentFile: File? = null
    /**
     * Held outside any PlayerState so each newly built player starts at the last volume set, 0.3
     * until setVolume is called.
     */
    private var volume = 0.3

    var book: BookRecord? = null

    val player: PlaybackController<File> = PlaybackController(
        sink = object : PlayerSink<File> {
            override fun loadItem(item: File) {
                // Stopping and joining the old player before replacing it keeps two files from
                // playing at once.
                view?.let { old ->
                    old.stopAndJoin()
                }
                currentFile = item
                val next = PlayerState()
                next.setAudioRequired(true)
                next.setVolume(volume)
                // The callback captures this particular player, so handleFinished can later tell
                // whether it is still the current one.
                next.setOnFinished { completed -> SwingUtilities.invokeLater { handleFinished(next, completed) } }
                view = next
                next.start(
                    listOf(
                        PlayerState.PlaylistTrack(
                            file = item,
                            title = item.nameWithoutExtension,
                        ),
                    ),
                    0,
                    0.0,
                )
            }

            override fun play() {
                view?.play()
            }

            override fun pause() {
                view?.pause()
            }

            override fun replay() {
                // Replay rebuilds a new PlayerState for the same file from position 0 rather than
                // rewinding the existing one.
                currentFile?.let { loadItem(it) }
            }

            override fun setVolume(volume: Double) {
                // Stored even when no player exists yet, so the next loadItem applies it.
                this@AudioPlayerController.volume = volume
                view?.setVolume(volume)
            }

            override fun release() {
                view?.stopAndJoin()
                view = null
                currentFile = null
            }

            // Ignores callbacks from a player that has since been replaced.
            private fun handleFinished(state: PlayerState, completed: Boolean) {
                if (view !== state) return
                // A track that ran to its end moves to the next item; any other finish picks a
                // shuffled one.
                if (completed) {
                    player.skipNext()
                } else {
                    player.shuffleNext()
                }
            }
        },
        scheduler = DelayedRunner { delayMillis, action ->
            Timer(delayMillis.toInt().coerceAtLeast(1), ActionListener { action() }).apply {
                // Each scheduled action runs once, on the Swing event thread.
                isRepeats = false
                start()
            }
        },
        onChanged = { tick++ },
    )

    // ── The sound session, under the names the theme sounds read it by ──
    fun player(): PlaybackController<File> = player

    /** The book whose theme sound the player holds. */
    fun currentBook(): BookRecord? = book

    /** Reads the tick, so a composable reading it recomposes when the player changes. */
    fun observeChanges(): Int = tick
}
