package com.garrelia.core.markup

import com.garrelia.core.model.roundHalfUp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull

/** A moment in an audio recording.
 *
 * Read from an `audio` object of the form `{"recording":<recording>,"at":<position>}`. */
data class AudioMoment(
    /** The recording, as stored. */
    val recording: String,
    /** Position in the recording. */
    val at: Double,
) {
    fun toJson() = buildJsonObject {
        put("recording", JsonPrimitive(recording))
        put("at", JsonPrimitive(at))
    }

    companion object {
        /** Reads the moment from the `audio` object of [obj], or null when it
         *  is missing or incomplete. */
        fun fromJson(obj: JsonObject): AudioMoment? {
            val audio = obj["audio"] as? JsonObject ?: return null
            // The recording must be a JSON string, so a bare number is rejected.
            val recording = (audio["recording"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: return null
            // doubleOrNull parses the primitive's content, so a quoted number such as "1.5" is
            // also accepted. The position is not rounded here.
            val at = (audio["at"] as? JsonPrimitive)?.doubleOrNull ?: return null
            return AudioMoment(recording, at)
        }

        /** Builds a moment with the position rounded to one decimal place. */
        fun create(recording: String, at: Double): AudioMoment =
            AudioMoment(recording, roundHalfUp(at * 10) / 10)
    }
}
