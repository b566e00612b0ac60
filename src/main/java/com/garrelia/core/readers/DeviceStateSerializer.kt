/*
 * Encodes a device book state as a bare string holding its entry name, and decodes by looking that
 * name up among the entries.
 */
package com.garrelia.core.readers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Serializes a state by its name; a name that matches no state reads back as unknown.
internal object DeviceStateSerializer : KSerializer<DeviceBook.BookState> {
    /**
     * A primitive string kind makes formats write the state as one string value, not as a
     * structure.
     */
    override val descriptor = PrimitiveSerialDescriptor("DeviceBook.State", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: DeviceBook.BookState) = encoder.encodeString(value.name)
    override fun deserialize(decoder: Decoder): DeviceBook.BookState {
        val name = decoder.decodeString()
        // Matching is exact and case-sensitive, so "UNKNOWN" or a name with stray spaces also
        // falls back to unknown.
        return DeviceBook.BookState.entries.firstOrNull { it.name == name } ?: DeviceBook.BookState.unknown
    }
}
