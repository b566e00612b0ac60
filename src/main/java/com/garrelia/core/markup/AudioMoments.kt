package com.garrelia.core.markup

import kotlinx.serialization.json.JsonObject

/**
 * Compares the audio moments stored on markup objects against a given one.
 */
object AudioMoments {
    /** `true` when [json] holds a moment in the same recording as [moment] and later than it. */
    fun isNewerThan(
        json: JsonObject,
        moment: AudioMoment?,
    ): Boolean {
        // An object without a moment is never newer.
        val found = AudioMoment.fromJson(json) ?: return false
        // Strictly later: an equal time counts in countEarlier instead, so each moment in a
        // recording falls on exactly one side.
        return moment != null && found.recording == moment.recording && found.at > moment.at
    }

    // Counts the strokes, shapes, boxes and images across all pages whose
    // moment is in the same recording as [moment] and not later than it.
    fun countEarlier(
        pages: List<MarkupPage>,
        moment: AudioMoment,
    ): Int =
        pages.sumOf { page ->
            (page.rawStrokes + page.rawShapes + page.rawBoxes + page.rawImages).count { json ->
                AudioMoment.fromJson(json)?.let { it.recording == moment.recording && it.at <= moment.at } == true
            }
        }
}
