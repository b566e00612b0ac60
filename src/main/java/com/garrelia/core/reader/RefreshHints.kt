/*
 * Turns the state of an edge pull in the reader into a localized hint for moving to the next or
 * previous chapter, or null when no hint applies. getRefreshHint checks the refresh flag, the
 * direction and the distance first, then uses isReadyToRelease to choose the release wording over
 * the touch-state wording.
 */
package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer

object RefreshHints {

    private const val MIN_REFRESH_DISTANCE = 4f
    private const val MAX_REFRESH_PULL_DISTANCE = 40f
    private const val MIN_REFRESH_TRIGGER_DISTANCE = 80f

    /** Pull progress, capped at 1 once the pull reaches [MAX_REFRESH_PULL_DISTANCE]. */
    fun pullProgress(dist: Float): Float = (dist / MAX_REFRESH_PULL_DISTANCE).coerceAtMost(1f)

    fun getRefreshHint(
        refreshDirection: Int,
        refreshDist: Float,
        touchActive: Boolean,
        pastRefreshThreshold: Boolean,
        refreshInProgress: Boolean
    ): String? {
        // A direction of 0 or a pull of at most 4 shows nothing; a positive direction means the
        // next chapter and a negative one the chapter before.
        if (refreshInProgress || refreshDirection == 0 || refreshDist <= MIN_REFRESH_DISTANCE)
            return null
        if (!pastRefreshThreshold) return null
        val readyToTrigger = isReadyToRelease(refreshDist)
        if (refreshDirection > 0) {
            return when {
                // Example: a pull of 85 reaches the trigger distance of 80, so the release hint
                // wins even while the touch is still active.
                readyToTrigger -> Localizer.localize("Release for the next chapter")
                touchActive -> Localizer.localize("Pull on for the next chapter")
                else -> Localizer.localize("Pull up for the next chapter")
            }
        } else {
            return when {
                readyToTrigger -> Localizer.localize("Release for the chapter before")
                touchActive -> Localizer.localize("Pull on for the chapter before")
                else -> Localizer.localize("Pull down for the chapter before")
            }
        }
    }

    /** True once the pull passes the chapter-jump threshold (the release that triggers the jump). */
    fun isReadyToRelease(dist: Float): Boolean = dist >= MIN_REFRESH_TRIGGER_DISTANCE
}
