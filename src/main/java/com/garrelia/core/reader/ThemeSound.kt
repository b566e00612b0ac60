/*
 * Serializable description of a reader's theme sound, with helpers to clamp its volume and compare
 * its source.
 */
package com.garrelia.core.reader

import kotlinx.serialization.Serializable

@Serializable
public data class ThemeSound(
    public val file: String? = null,
    public val playlist: String? = null,
    public val title: String,
    public val volume: Double = 0.3,
    public val playsWhenReading: Boolean = true,
) {
    /**
     * Returns the same instance when volume is within 0.0..1.0, otherwise a copy clamped to that
     * range, so 1.4 becomes 1.0.
     */
    public fun coerceVolume(): ThemeSound =
        if (volume in 0.0..1.0) this else copy(volume = volume.coerceIn(0.0, 1.0))

    /**
     * Null gives false; only file and playlist are compared, so title, volume and playsWhenReading
     * may differ.
     */
    public fun isSameSource(sound: ThemeSound?): Boolean =
        sound != null && sound.file == file && sound.playlist == playlist
}
