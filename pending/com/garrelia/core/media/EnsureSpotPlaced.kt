package com.garrelia.core.media

import kotlin.math.abs

/** Tries up to three times to place the spot for [text], unless a heard anchor
 *  already lies within 1500 units of it. Stops as soon as a placement fails. */
suspend fun ReadAlongCenter.ensureSpotPlaced(text: Double) {
    repeat(3) {
        // Rechecked on every pass, so a heard anchor near text ends the loop early.
        val located = sync?.anchors?.any { it.heard && abs(it.text - text) < 1500.0 } == true
        if (located) return
        // A null sync stops the loop without placing.
        val s = sync ?: return
        val time = s.mapTextToAudio(text)
        if (placeAt(time, audio = 20.0, text = 25.0, locked = true) != ReadAlongCenter.Placement.placed) return
    }
}
