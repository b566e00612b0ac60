package com.garrelia.core.readers

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Cadence-aware, non-blocking activity reporter.
 * The first report fires immediately; later reports re-fire on an activity
 * change or once the 60-900 s throttle window has passed.
 */
class ActivityReporter(
    private val signedIn: () -> Boolean,
    private val activityProvider: () -> PresenceActivity,
    private val notifier: suspend (PresenceActivity) -> Int,
) {
    // Last activity that was reported successfully.
    @Volatile private var lastSent: PresenceActivity? = null

    // Activity of a failed report not yet superseded by a success.
    @Volatile private var lastFailed: PresenceActivity? = null

    /**
     * CONFLATED: several notifyChange calls before one receive collapse into a single wake, and
     * trySend never suspends.
     */
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)

    /**
     * True if [activityProvider] currently differs from both the last reported
     * and the last failed activity.
     */
    fun hasActivityChanged(): Boolean {
        val current = activityProvider()
        // Excluding lastFailed stops a failing activity from waking the loop again; it retries
        // only at the next cadence tick.
        return current != lastSent && current != lastFailed
    }

    /**
     * Sends one report and returns the next interval in seconds, clamped to the
     * 60-900 s band. When signed out or when the report fails, returns the 120 s
     * default instead; cancellation propagates.
     */
    suspend fun reportActivity(activity: PresenceActivity? = null): Int {
        // Signed out leaves lastSent and lastFailed untouched.
        if (!signedIn()) return DEFAULT_INTERVAL_SECONDS
        val target = activity ?: activityProvider()
        return try {
            val interval = notifier(target)
            lastFailed = null
            lastSent = target
            // A server interval of 30 becomes 60, and 3600 becomes 900.
            interval.coerceIn(MIN_INTERVAL_SECONDS, MAX_INTERVAL_SECONDS)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the loop is not recorded as a failed report.
            throw e
        } catch (e: Exception) {
            // No rethrow: a failed report retries at the next cadence tick.
            lastFailed = target
            DEFAULT_INTERVAL_SECONDS
        }
    }

    /** Wake the loop after an activity change; a no-op while signed out. CONFLATED. */
    fun notifyChange() {
        if (!signedIn()) return
        if (hasActivityChanged()) wakeChannel.trySend(Unit)
    }

    /** Sleep the throttle window, waking early on an activity change. */
    suspend fun awaitChangeOrTimeout(seconds: Int) {
        // Activity already moved: skip the sleep + drain, or a pending wake is
        // consumed and the change lost.
        if (signedIn() && hasActivityChanged()) return
        // Drain stale wakes so an earlier wake can't skip the full throttle.
        wakeChannel.tryReceive()
        // Multiplying as Long avoids Int overflow; on timeout this returns normally with null.
        withTimeoutOrNull(seconds * 1000L) { wakeChannel.receive() }
    }

    /** Reports in a loop until cancelled. */
    suspend fun runReportLoop() {
        while (true) {
            val interval = reportActivity()
            awaitChangeOrTimeout(interval)
        }
    }

    companion object {
        private const val DEFAULT_INTERVAL_SECONDS = 120
        private const val MIN_INTERVAL_SECONDS = 60
        private const val MAX_INTERVAL_SECONDS = 900
    }
}
