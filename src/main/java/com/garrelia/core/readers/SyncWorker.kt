package com.garrelia.core.readers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the passes of the place sync one at a time: the quiet passes that follow local changes
 * ([flush]) and the periodic ones ([start]), and any pass the caller runs itself through
 * [runExclusive]. A quiet pass runs only while [canRun] holds.
 *
 * @param lastRun when the last pass finished, in epoch millis, or null before the first.
 * @param pass one quiet pass; it is expected to take the [runExclusive] lock itself.
 */
class SyncWorker(
    private val scope: CoroutineScope,
    private val canRun: () -> Boolean,
    private val lastRun: () -> Long?,
    private val pass: suspend () -> Unit,
) {
    private val lock = Mutex()
    private var periodic: Job? = null
    private var pending: Job? = null

    /** Starts the periodic passes, one whenever the last is [PERIOD_MS] old; a second call does nothing. */
    fun start() {
        if (periodic?.isActive == true) return
        periodic = scope.launch {
            while (isActive) {
                val since = System.currentTimeMillis() - (lastRun() ?: 0L)
                if (since >= PERIOD_MS && canRun()) pass()
                delay(CHECK_MS)
            }
        }
    }

    /** Asks for a quiet pass soon; changes made within [FLUSH_DELAY_MS] of each other share one pass. */
    fun flush() {
        pending?.cancel()
        pending = scope.launch {
            delay(FLUSH_DELAY_MS)
            if (canRun()) pass()
        }
    }

    /** Runs [block] when no other pass is running. */
    suspend fun <T> runExclusive(block: suspend () -> T): T = lock.withLock { block() }

    companion object {
        const val PERIOD_MS = 15 * 60_000L
        const val CHECK_MS = 60_000L
        const val FLUSH_DELAY_MS = 5_000L
    }
}
