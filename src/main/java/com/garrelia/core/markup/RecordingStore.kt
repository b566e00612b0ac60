package com.garrelia.core.markup

import com.garrelia.core.notes.JsonFormatter
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stores audio recordings for one (book, format) through `java.io.File`.
 *
 * Recording metadata lives in a `Recordings.json` next to the `.m4a` files.
 * A corrupt or missing file reads as empty.
 */
class RecordingStore(
    root: File,
    bookId: String,
    format: String,
) {
    /** Directory for this (book, format). */
    val dir: File = File(root, toSafeName(bookId, format))

    /** Every recording, oldest first. */
    var recordings: List<Recording> = runCatching { fromJson(jsonFile.readText()) }.getOrDefault(emptyList())
        /**
         * Changed only through the methods below, and each of them saves straight after.
         */
        private set

    /** The `.m4a` file for [id], whether or not it exists yet. */
    fun audioFile(id: String): File = File(dir, "$id.m4a")

    /** The `.m4a` file for [recording]. */
    fun audioFile(recording: Recording): File = File(dir, "${recording.id}.m4a")

    /**
     * A getter rather than a stored property, so the initializer of recordings above can read it.
     * It depends only on dir, which is set first.
     */
    private val jsonFile: File get() = File(dir, "Recordings.json")

    private fun save() {
        // Creates the book directory on the first save, so a new store can be written.
        dir.mkdirs()
        val tmp = File(dir, "Recordings.json.tmp")
        tmp.writeText(toJson(recordings))
        // The list is written to a temporary file and then renamed, so Recordings.json is replaced
        // whole. If the rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(jsonFile)) {
            jsonFile.delete()
            tmp.renameTo(jsonFile)
        }
    }

    /** Add a fresh recording with zero duration under [moment], its `.m4a` id. */
    fun addRecording(
        moment: String,
        name: String,
        startedAt: Double,
    ): Recording {
        // The id is the moment itself, so audioFile(moment) names this recording's .m4a. Two
        // recordings added under the same moment share an id, and later updates, renames and
        // deletes hit both.
        val r = Recording(id = moment, name = name, startedAt = startedAt, duration = 0.0)
        // Appended at the end, which keeps the list in insertion order.
        recordings = recordings + r
        save()
        return r
    }

    /** Update a recording's duration once the capture has stopped. */
    fun updateDuration(
        id: String,
        duration: Double,
    ) {
        // An unknown id leaves the list as it is, but it is still saved.
        recordings =
            recordings.map {
                if (it.id == id) it.copy(duration = duration) else it
            }
        save()
    }

    /** Rename a recording, persisting the change immediately. */
    fun renameRecording(
        recording: Recording,
        name: String,
    ) {
        // Blank names and recordings no longer in the store are ignored, and nothing is written.
        if (name.isBlank() || recordings.none { it.id == recording.id }) return
        recordings =
            recordings.map {
                if (it.id == recording.id) it.copy(name = name) else it
            }
        save()
    }

    /** Remove a recording and delete its `.m4a`. */
    fun deleteRecording(recording: Recording) {
        // The audio is removed before the metadata. A missing .m4a does not stop the entry being
        // dropped.
        audioFile(recording).delete()
        recordings = recordings.filterNot { it.id == recording.id }
        save()
    }

    /** One recorded audio capture, persisted as JSON and as an `.m4a`. */
    data class Recording(
        val id: String,
        val name: String,
        /** Capture start, in seconds. */
        val startedAt: Double,
        /** Length in seconds; `0` until [updateDuration] sets it. */
        val duration: Double,
    )

    /**
     * The codec for Recordings.json and the helpers around it.
     */
    companion object RecordingCodec {
        /** The allowed playback multipliers. */
        val speeds: List<Float> = listOf(0.7f, 1.0f, 1.25f, 1.5f, 2.0f)

        /**
         * Filesystem-safe name for one book's audio directory: every character
         * other than a letter, a digit or `-` becomes `_`.
         */
        fun toSafeName(
            bookId: String,
            format: String,
        ): String = "$bookId-$format".map { if (it.isLetter() || it.isDigit() || it == '-') it else '_' }.joinToString("")

        // JSON persistence (name-keyed, so field order never breaks load)

        /** Encode a list of [Recording]s as a JSON array. */
        fun toJson(recordings: List<Recording>): String =
            recordings.joinToString(",", "[", "]") {
                "{" +
                    "\"id\":${quoteString(it.id)}," +
                    "\"name\":${quoteString(it.name)}," +
                    "\"startedAt\":${formatNumber(it.startedAt)}," +
                    "\"duration\":${formatNumber(it.duration)}" +
                    "}"
            }

        /** Decode a JSON array of [Recording]s, skipping malformed entries. */
        fun fromJson(text: String): List<Recording> =
            (Json.parseToJsonElement(text) as JsonArray).mapNotNull { el ->
                runCatching {
                    // A missing key makes getValue throw, so that entry is skipped. A non-numeric
                    // time reads as 0.
                    val o = el.jsonObject
                    Recording(
                        id = o.getValue("id").jsonPrimitive.content,
                        name = o.getValue("name").jsonPrimitive.content,
                        startedAt = o.getValue("startedAt").jsonPrimitive.doubleOrNull ?: 0.0,
                        duration = o.getValue("duration").jsonPrimitive.doubleOrNull ?: 0.0,
                    )
                }.getOrNull()
            }

        // Epoch-Cocoa offset — seconds between Unix epoch (1970) and 2001 Cocoa
        // reference.
        internal const val COCOA_EPOCH_OFFSET: Double = 978_307_200.0

        /** Epoch milliseconds → Foundation-style Double seconds. */
        fun toUnixSeconds(millis: Long): Double = millis / 1000.0 - COCOA_EPOCH_OFFSET

        /** m:ss, or h:mm:ss from an hour on; negative input reads as zero. */
        fun formatDuration(seconds: Double): String {
            // Fractions are truncated: 59.9 gives "0:59", and 3725 gives "1:02:05".
            val t = maxOf(seconds, 0.0).toInt()
            return if (t >= 3600) {
                "%d:%02d:%02d".format(t / 3600, t / 60 % 60, t % 60)
            } else {
                "%d:%02d".format(t / 60, t % 60)
            }
        }

        /** Speed-button label — `"1×"`, `"1.25×"`. */
        fun formatSpeed(rate: Float): String {
            // Whole rates drop the decimal: 1.0 gives "1×", and 1.25 gives "1.25×".
            val body = if (rate == rate.toInt().toFloat()) rate.toInt().toString() else rate.toString()
            return "$body×"
        }

        /**
         * "\/" is a valid JSON escape for "/", so parsing reads the string back unchanged.
         */
        private fun quoteString(value: String): String {
            // Escape through JsonFormatter, then escape "/" as "\/".
            return JsonFormatter.format(JsonPrimitive(value), false).replace("/", "\\/")
        }

        /** Encode a number as JSON. */
        private fun formatNumber(value: Double): String =
            JsonFormatter.format(JsonPrimitive(value), false)
    }
}
