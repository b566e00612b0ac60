package com.garrelia.core.readers

import java.time.Instant
import java.util.Base64
import kotlinx.serialization.Serializable

/** A book shared between devices. */
@Serializable
data class DeviceBook(
    val id: String,
    val title: String = "",
    val authors: List<String> = emptyList(),
    private val cover: String? = null,          // base64
    val kind: ExportScope = ExportScope.wholeBook,
    val name: String = "",
    val size: Long = 0L,
    val sha256: String = "",
    val state: BookState = BookState.unknown,
    val from: From = From(),
    private val sentAt: String? = null,
    private val readyAt: String? = null,
    private val expiresAt: String? = null,
    val targets: List<Target> = emptyList(),
) {
    /**
     * A book with no state field gets unknown from the constructor default.
     */
    @Serializable(with = DeviceStateSerializer::class)
    enum class BookState { uploading, waiting, done, cancelled, unknown }
    /** `wire` is the value each kind has outside the app. */
    @Serializable(with = DeviceBookKindSerializer::class)
    enum class ExportScope(val wire: String) { wholeBook("package"), file("file") }

    /**
     * Every field has a default, so a missing or partial object still decodes; private fields stay
     * in the serialized form.
     */
    @Serializable
    data class From(
        val device: String = "",
        private val thisDevice: Boolean = false,
    )

    @Serializable
    data class Target(
        val device: String = "",
        val state: TargetState = TargetState.unknown,
        private val answeredAt: String? = null,
        private val thisDevice: Boolean = false,
    ) {
        @Serializable(with = TargetStateSerializer::class)
        enum class TargetState { waiting, taken, declined, signedOut, unknown }

        /** Answer time as an instant. */
        val answeredAtInstant: Instant? get() = answeredAt?.let(ReadersPromotion::parseInstant)
    }

    /** Send time as an instant. */
    val sentAtInstant: Instant? get() = sentAt?.let(ReadersPromotion::parseInstant)

    /** Expiry time as an instant. */
    val expiresAtInstant: Instant? get() = expiresAt?.let(ReadersPromotion::parseInstant)

    /** Decoded cover bytes; null when absent or not valid base64. */
    val coverBytes: ByteArray? get() = cover?.let {
        // The basic decoder throws on characters outside the standard alphabet, line breaks
        // included; catching that turns a malformed cover into null instead of a failed read.
        runCatching { Base64.getDecoder().decode(it) }.getOrNull()
    }
}
