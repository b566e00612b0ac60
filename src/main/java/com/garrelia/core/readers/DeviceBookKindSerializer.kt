/*
 * Maps DeviceBook.ExportScope to and from one string for kotlinx.serialization; serialize writes
 * the value's wire field, and deserialize compares the decoded string with each entry's wire.
 */
package com.garrelia.core.readers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes [DeviceBook.ExportScope] as its wire string; an unknown string reads
 *  back as [DeviceBook.ExportScope.wholeBook]. */
internal object DeviceBookKindSerializer : KSerializer<DeviceBook.ExportScope> {
    /**
     * A STRING primitive descriptor makes formats such as JSON write the scope as a bare string,
     * not an object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DeviceBook.Kind", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: DeviceBook.ExportScope) =
        encoder.encodeString(value.wire)
    override fun deserialize(decoder: Decoder): DeviceBook.ExportScope {
        val wire = decoder.decodeString()
        // Entries are checked in declaration order, so if two share a wire string the earlier one
        // wins; the match is case-sensitive.
        return DeviceBook.ExportScope.entries.firstOrNull { it.wire == wire }
            ?: DeviceBook.ExportScope.wholeBook
    }
}
