/*
 * Turns an Instant into its ISO-8601 text and parses it back, and serialize and deserialize just
 * hand off to the two public helpers.
 */
package com.garrelia.core.support

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes an [Instant] as readable ISO-8601 text.
 */
internal object InstantTextSerializer : KSerializer<Instant> {
    /**
     * Declares a STRING primitive, so formats write the value as a plain string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("InstantText", PrimitiveKind.STRING)

    fun encodeInstant(encoder: Encoder, instant: Instant) = encoder.encodeString(instant.toString())
    /**
     * Instant.parse throws DateTimeParseException on text that is not an ISO-8601 instant, such as
     * a date without a time.
     */
    fun decodeInstant(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: Instant) = encodeInstant(encoder, value)
    override fun deserialize(decoder: Decoder): Instant = decodeInstant(decoder)
}
