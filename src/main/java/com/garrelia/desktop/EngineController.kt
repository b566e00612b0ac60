package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Turns the reading engine's pages and keeps the spreads a page turn is drawn
 * from.
 */
internal class EngineController(
    private val engine: ReaderBinder,
    private val scope: CoroutineScope,
    private val settingsProvider: () -> ReadingSettings,
) {
    /** The last page turn to show, from the spread before it to the spread after it. */
    var spreadState by mutableStateOf<PageRenderState<EngineSpread>?>(null)
        private set

    /** The spread shown before the turn that is running. */
    var selectedSpread by mutableStateOf<EngineSpread?>(null)
        private set

    /** True while a paged turn runs. */
    private var busy = false

    /** Clears the page turn if it is the one given. */
    fun releaseSpread(state: PageRenderState<EngineSpread>) {
        // Compared by identity, so an older turn finishing does not clear a newer one.
        if (spreadState === state) spreadState = null
    }

    /** Turns by delta, the other way when page turns are reversed. */
    fun scrollBy(delta: Int) {
        val shift = if (settingsProvider().pageTurnReversed) -delta else delta
        turnPage(shift)
    }

    /** Moves the engine by steps; true when the move was taken or a turn is still running. */
    fun turnPage(steps: Int): Boolean {
        // While a paged turn runs, more turns are dropped but report true. With notes hidden,
        // nothing moves and false comes back.
        if (busy || !engine.isNotesVisible) return busy
        if (!engine.canMove(steps)) return false
        val settings = settingsProvider()
        // Scrolled modes move without setting busy, so such moves can overlap.
        if (!settings.pageTurn.isPaged) {
            scope.launch { engine.scrollScreen(steps) }
            return true
        }
        // Set before launching, so a call made before the coroutine runs is refused.
        busy = true
        // The spread before the turn, kept for the turn.
        val from = engine.renderState
        selectedSpread = from
        scope.launch {
            try {
                val moved = engine.scrollScreen(steps)
                val turned = engine.renderState
                selectedSpread = null
                // Only a move the engine made is shown as a turn, and never in scrolled modes.
                if (moved && settings.pageTurn != PageTurnStyle.scroll && settings.pageTurn != PageTurnStyle.scrollSideways) {
                    // When this holds, a negative step gives the turn's direction and reversal is not applied.
                    val mirrored = engine.isTwoPage || (engine.isVertical && !engine.isRightToLeft)
                    spreadState = PageRenderState(
                        first = from ?: return@launch,
                        second = turned ?: return@launch,
                        isReversed = resolveReverseFlip(
                            settings.pageTurn,
                            if (mirrored) steps < 0 else steps > 0,
                            settings.pageTurnReversed && !mirrored,
                        ),
                        transition = settings.pageTurn,
                        isInteractive = engine.isTwoPage,
                        curlFactor = settings.curlSpeed,
                    )
                }
            } finally {
                // Runs even when scrollScreen throws; otherwise busy would stay set and every
                // later turn would be refused.
                selectedSpread = null
                busy = false
            }
        }
        return true
    }
}
