/*
 * Defines the presence states a reader can report, each pairing a lowercase wire string, used both
 * as its serial name and its value, with a localized label. The companion's resolve folds several
 * boolean sub-states into one state by a fixed priority.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Presence states a reader can report, with their wire values and display names.
 */
@Serializable
enum class PresenceActivity(val value: String) {
    /**
     * Keep each SerialName equal to its value string, or serialized output and value diverge.
     */
    @SerialName("in_app") inApp("in_app"),
    @SerialName("idle") idle("idle"),
    @SerialName("reading") reading("reading"),
    @SerialName("listening") listening("listening"),
    @SerialName("watching") watching("watching"),
    @SerialName("listening_reading") listeningReading("listening_reading"),
    @SerialName("reading_watching") readingWatching("reading_watching"),
    @SerialName("clubbing") clubbing("clubbing"),
    @SerialName("offline") offline("offline");

    /** Localized display name. */
    val displayName: String
        get() = when (this) {
            // The when has no else, so a new entry without a branch fails to compile.
            inApp -> Localizer.localize("In the App")
            idle -> Localizer.localize("Idle")
            reading -> Localizer.localize("Reading")
            listening -> Localizer.localize("Listening")
            watching -> Localizer.localize("Watching")
            listeningReading -> Localizer.localize("Listening & Reading")
            readingWatching -> Localizer.localize("Reading & Watching")
            clubbing -> Localizer.localize("Clubbing")
            offline -> Localizer.localize("Offline")
        }

    companion object {
        /**
         * Collapse overlapping sub-states to one presence value, media
         * taking priority.
         */
        fun resolve(
            active: Boolean,
            reading: Boolean,
            listening: Boolean,
            watching: Boolean,
            clubbing: Boolean,
        ): PresenceActivity = when {
            // Entries are qualified because the boolean parameters shadow their names; watching
            // plus reading gives readingWatching even when active is false.
            watching -> if (reading) readingWatching else PresenceActivity.watching
            listening -> if (reading) listeningReading else PresenceActivity.listening
            // active only counts without media, so reading with active false gives idle.
            !active -> idle
            clubbing -> PresenceActivity.clubbing
            reading -> PresenceActivity.reading
            else -> PresenceActivity.inApp
        }
    }
}
