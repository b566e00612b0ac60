package com.garrelia.core.home

import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.Json

/**
 * Persists the cumulative activity log and accumulates a running session.
 * [clock] returns epoch millis.
 */
class ActivityLogStore(
    private val file: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // A missing, unreadable or malformed file starts an empty log instead of failing construction.
    private var log: ActivityLog = try {
        json.decodeFromString(ActivityLog.serializer(), file.readText())
    } catch (_: Throwable) {
        ActivityLog()
    }

    /** Start of the current app session; non-null while the app is open. */
    private var sessionStart: Long? = null

    /** Start of the current admin interval; non-null while app open AND paused. */
    private var pauseStart: Long? = null

    /** Whether the app is currently paused. */
    private var paused: Boolean = false

    @Synchronized
    fun start() {
        // Repeated start() calls keep the earliest session start.
        if (sessionStart == null) sessionStart = clock()
        // A pause that began before the session opened starts being timed here.
        if (paused && pauseStart == null) pauseStart = clock()
    }

    /** Close out the current session. */
    @Synchronized
    fun stop() {
        // Pause time is recorded first, so no pause interval is left open once the session closes.
        flushPauseTime()
        sessionStart?.let {
            sessionStart = null
            updateLog { l -> l.addAppSeconds(elapsedSeconds(it)) }
        }
    }

    /**
     * Marks the app as paused and starts timing the pause while a session
     * is open.
     */
    @Synchronized
    fun pause() {
        paused = true
        // Before start(), only the flag is set, and start() begins the timing later.
        if (sessionStart != null && pauseStart == null) pauseStart = clock()
    }

    @Synchronized
    fun resume() {
        paused = false
        flushPauseTime()
    }

    private fun flushPauseTime() {
        pauseStart?.let { start ->
            pauseStart = null
            updateLog { l -> l.addAdminSeconds(elapsedSeconds(start)) }
        }
    }

    /**
     * The log merged with the live in-progress session, for reporting. Does
     * not persist.
     */
    @Synchronized
    fun activityDays(log: ReadingLog, date: LocalDate = LocalDate.now()): List<ActivityDay> {
        var merged = this.log
        // In-progress time is added to a copy, and the stored log is left unchanged.
        sessionStart?.let { merged = merged.addAppSeconds(elapsedSeconds(it)) }
        pauseStart?.let { merged = merged.addAdminSeconds(elapsedSeconds(it)) }
        return merged.getUnreportedDays(log, date)
    }

    /** Record the days just reported, persisting them as told. */
    @Synchronized
    fun merge(days: List<ActivityDay>) = updateLog { l -> l.withToldDays(days) }

    // For example, 2500 ms elapsed gives 2.5 seconds.
    private fun elapsedSeconds(start: Long): Double =
        (clock() - start) / 1000.0

    private fun updateLog(transform: (ActivityLog) -> ActivityLog) {
        log = transform(log)
        // Write failures are swallowed. The in-memory log still changes, and the next successful
        // write saves it.
        runCatching { file.writeText(json.encodeToString(ActivityLog.serializer(), log)) }
    }
}
