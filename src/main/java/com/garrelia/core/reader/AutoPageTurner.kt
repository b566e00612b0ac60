package com.garrelia.core.reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Auto page turning. Two independent modes:
 *  * Time mode: a timer runs every [secondsPerPage] seconds.
 *  * Speed mode: no timer; [speedFactor] gives the nominal pages per minute
 *    for [speed] (1 slow .. 10 fast).
 * Adjustable while running: [adjust] changes the mode's own setting (page
 * interval for Time, speed level for Speed).
 */
class AutoPageTurner(
    private val scope: CoroutineScope,
    speed: Int = 3,
    secondsPerPage: Int = 30,
    private val onSettingsChanged: (speed: Int, secondsPerPage: Int) -> Unit = { _, _ -> },
    private val onStateChanged: () -> Unit = {},
) {
    var isRunning = false
        private set
    var isPaused = false
        private set
    var isSpeedMode = false
        private set

    /** Nominal pages per minute in speed mode (0 when not running in speed mode). */
    val speedFactor: Double
        get() = if (!isRunning || isPaused || !isSpeedMode) 0.0 else delayFactor(speed)

    var speed: Int = if (speed in speedRange) speed else 3
        private set
    // Non-positive values fall back to 30, and larger ones clamp, so 45 becomes 30.
    var secondsPerPage: Int = if (secondsPerPage > 0) secondsPerPage.coerceIn(secondsRange) else 30
        private set

    /** Checked after each interval in time mode; returning false stops
     *  auto-turn. Null = always continue. */
    var continueCondition: (() -> Boolean)? = null

    private var job: Job? = null

    fun start(speedMode: Boolean) {
        job?.cancel()
        isSpeedMode = speedMode
        isRunning = true
        isPaused = false
        scheduleTurn()
        onStateChanged()
    }

    /** Switches between the Time and Speed modes; no-op when stopped or unchanged. */
    fun setSpeedMode(speedMode: Boolean) {
        if (!isRunning || speedMode == isSpeedMode) return
        job?.cancel()
        isSpeedMode = speedMode
        scheduleTurn()
        onStateChanged()
    }

    fun stop() {
        if (!isRunning) return
        job?.cancel()
        isRunning = false
        isPaused = false
        onStateChanged()
    }

    fun togglePause() {
        if (!isRunning) return
        isPaused = !isPaused
        // Resuming starts a full new interval; time elapsed before the pause is not carried over.
        if (isPaused) job?.cancel() else scheduleTurn()
        onStateChanged()
    }

    /** Adjusts the current mode's setting by ±1 step. */
    fun adjust(step: Int) {
        if (isSpeedMode) {
            speed = (speed + step).coerceIn(speedRange)
        } else {
            // A positive step shortens the page interval.
            secondsPerPage = (secondsPerPage - step).coerceIn(secondsRange)
            // Restarts the timer so the new interval applies immediately. Speed mode needs no
            // restart because speedFactor reads speed live.
            scheduleTurn()
        }
        // Fires even when clamping left both values unchanged.
        onSettingsChanged(speed, secondsPerPage)
        onStateChanged()
    }

    private fun scheduleTurn() {
        job?.cancel()
        if (!isRunning || isPaused) return
        if (isSpeedMode) return // no timer in speed mode
        job = scope.launch {
            while (true) {
                // The interval is re-read on every pass, and rescheduling restarts the wait from
                // zero, so time already elapsed toward the next page is lost.
                delay(secondsPerPage * 1000L)
                if (continueCondition?.invoke() == false) {
                    // stop() cancels this same coroutine, but cancellation only takes effect at
                    // the next suspension point, so break ends the loop at once.
                    stop()
                    break
                }
            }
        }
    }

    companion object {
        private val speedRange = 1..10
        private val secondsRange = 1..30

        /** Nominal pages per minute for each speed level 1..10. */
        private val pageFactors: List<Double> = listOf(6.0, 9.0, 13.0, 18.0, 25.0, 34.0, 46.0, 62.0, 84.0, 112.0)

        /** Nominal pages per minute for [speed]; out-of-range levels clamp. */
        fun delayFactor(speed: Int): Double {
            // Levels outside 1..10 clamp, for example 0 gives 6.0 and 12 gives 112.0.
            return pageFactors[(speed - 1).coerceIn(pageFactors.indices)]
        }
    }
}
