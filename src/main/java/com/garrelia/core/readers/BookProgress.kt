package com.garrelia.core.readers

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Serializable reading progress of a book, made of an optional [place], an optional
 * [finished] state and an optional [readAt] timestamp, with merge logic.
 */
@Serializable
public class BookProgress(
    public val place: Place? = null,
    public val finished: Finished? = null,
    public val readAt: Double? = null,
) {
    /** Returns the largest timestamp of any populated field, or null if all are null. */
    public fun maxProgress(): Double? =
        listOfNotNull(place?.at, finished?.at, readAt).maxOrNull()

    /** Reports whether any timestamp in this payload is later than [watermark]. */
    public fun hasProgressAfter(watermark: Double): Boolean =
        sequenceOf(place?.at, finished?.at, readAt).any { (it ?: Double.NEGATIVE_INFINITY) > watermark }

    /**
     * Keeps only the parts selected by [progress]: [place] and [finished] when
     * `progress` is set, [readAt] when `continueReading` is set.
     */
    public fun filter(progress: ProgressParts): BookProgress =
        BookProgress(
            place = place.takeIf { progress.progress },
            finished = finished.takeIf { progress.progress },
            readAt = readAt.takeIf { progress.continueReading },
        )

    /**
     * For each field, takes the larger of `this` and [other] by its canonical timestamp. A
     * field that exists only on one side is preserved as-is. Returns a new payload; does not
     * mutate either input.
     */
    public fun merge(other: BookProgress): BookProgress =
        BookProgress(
            place = pickLatest(place, other.place) { it.at },
            finished = pickLatest(finished, other.finished) { it.at },
            readAt = pickLatest(readAt, other.readAt) { it },
        )

    /** Encodes this payload with the shared [json] configuration. */
    public fun toJson(): JsonElement = json.encodeToJsonElement(serializer(), this)

    override fun equals(other: Any?): Boolean =
        other is BookProgress && place == other.place && finished == other.finished && readAt == other.readAt

    /**
     * Null and 0.0 for readAt hash alike. This only adds collisions, since equals still tells them
     * apart.
     */
    override fun hashCode(): Int = (((place?.hashCode() ?: 0) * 31 + (finished?.hashCode() ?: 0)) * 31 + (readAt ?: 0.0).hashCode())

    override fun toString(): String = "BookProgress(place=$place, finished=$finished, readAt=$readAt)"

    /** Reading position within a book file. */
    @Serializable
    public class Place(
        public val format: String,
        public val file: String? = null,
        public val page: Int,
        public val scroll: Double,
        public val fraction: Double? = null,
        public val at: Double,
        public val device: String,
    ) {
        /** [at] multiplied by 1000 and rounded. */
        public fun toMillis(): Long = Math.round(at * 1000)

        /**
         * compareTo on the Doubles makes NaN equal to NaN and 0.0 differ from -0.0, matching
         * Double.hashCode. The nullable fraction gets the same behaviour from boxed equals.
         */
        override fun equals(other: Any?): Boolean =
            other is Place &&
                format == other.format &&
                file == other.file &&
                page == other.page &&
                scroll.compareTo(other.scroll) == 0 &&
                fraction == other.fraction &&
                at.compareTo(other.at) == 0 &&
                device == other.device

        /**
         * Built from the same fields as equals, so equal Places always hash alike.
         */
        override fun hashCode(): Int =
            ((((((format.hashCode() * 31 + (file?.hashCode() ?: 0)) * 31 + page.hashCode()) * 31 + scroll.hashCode()) * 31 +
                (fraction?.hashCode() ?: 0)) *
                31 +
                at.hashCode()) * 31 + device.hashCode())

        override fun toString(): String =
            "Place(format=$format, file=$file, page=$page, scroll=$scroll, fraction=$fraction, at=$at, device=$device)"
    }

    /**
     * Finished state and its timestamp. merge compares the [at] values.
     */
    @Serializable
    public class Finished(
        public val finished: Boolean,
        public val at: Double,
    ) {
        /**
         * Same total-order comparison as Place, so it stays consistent with at.hashCode().
         */
        override fun equals(other: Any?): Boolean =
            other is Finished && finished == other.finished && at.compareTo(other.at) == 0

        override fun hashCode(): Int = finished.hashCode() * 31 + at.hashCode()

        override fun toString(): String = "Finished(finished=$finished, at=$at)"
    }

    public companion object {
        /** Shared lenient Json: null fields are omitted, defaults are encoded, unknown keys ignored. */
        private val json: Json =
            Json {
                // Null fields are left out when encoding, so absent parts do not appear as JSON
                // nulls.
                explicitNulls = false
                // Defaults are written, but with explicitNulls off the null defaults here are
                // still omitted.
                encodeDefaults = true
                // Unknown keys would otherwise make decoding throw, and decodeOrNull would return
                // null.
                ignoreUnknownKeys = true
            }

        /**
         * Decode [element] leniently: returns null when it is not a JSON object or cannot be
         * decoded, rather than throwing.
         */
        public fun decodeOrNull(element: JsonElement): BookProgress? =
            if (element !is JsonObject) null
            else
                runCatching { json.decodeFromJsonElement(serializer(), element) }.getOrNull()

        /**
         * Applies the [ProgressParts] filter to [local], merges the result into [incoming], and
         * returns the resulting [BookProgress]; without [incoming], returns the filtered [local].
         */
        public fun combine(
            local: BookProgress,
            incoming: BookProgress?,
            progress: ProgressParts,
        ): BookProgress = incoming?.merge(local.filter(progress)) ?: local.filter(progress)

        /** Picks the object with the later timestamp, preferring [local] on ties. */
        private fun <T : Any> pickLatest(
            local: T?,
            incoming: T?,
            at: (T) -> Double,
        ): T? =
            when {
                // If one side is missing, the other is kept unchanged.
                incoming == null -> local
                local == null -> incoming
                // Strict ">" keeps the receiver's value on equal timestamps, and also when either
                // timestamp is NaN. In combine the receiver is the incoming payload, so on ties
                // the incoming value wins over filtered local data.
                at(incoming) > at(local) -> incoming
                else -> local
            }
    }
}
