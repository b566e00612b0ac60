package com.garrelia.core.media

import kotlin.math.abs

/** Tries up to three times to place the spot for [text], unless a heard anchor
 *  already lies within 1500 units of it. Stops as soon as a placement fails. */
suspend fun ReadAlongCenter.ensureSpotPlaced(text: Double) {
    repeat(3) {
        // Rechecked on every pass, so a heard anchor near text ends the loop early.
        val located = audiobookSync?.anchors?.any { it.heard && abs(it.text - text) < 1500.0 } == true
        if (located) return
        // A null sync stops the loop without placing.
        val s = audiobookSync ?: return
        val time = s.mapTextToAudio(text)
        if (placeAt(time, 20.0, 25.0, true) != ReadAlongCenter.Placement.placed) return
    }
}
