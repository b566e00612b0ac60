/*
 * Converts DeviceBook.Target.TargetState to and from a plain string. serialize writes the entry
 * name, and deserialize looks that name up among the entries, so an unrecognised name falls back
 * to unknown rather than failing.
 */
package com.garrelia.core.readers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes [DeviceBook.Target.TargetState] as its name string; unknown names decode to `unknown`. */
internal object TargetStateSerializer : KSerializer<DeviceBook.Target.TargetState> {
    /**
     * A string primitive descriptor makes formats write the state as a bare string, not as a
     * structure.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DeviceBook.Target.State", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DeviceBook.Target.TargetState) {
        encoder.encodeString(value.name)
    }

    override fun deserialize(decoder: Decoder): DeviceBook.Target.TargetState {
        val name = decoder.decodeString()
        // The match is exact and case-sensitive, so any name that equals no entry name decodes to
        // unknown.
        return DeviceBook.Target.TargetState.entries.firstOrNull { it.name == name }
            ?: DeviceBook.Target.TargetState.unknown
    }
}
