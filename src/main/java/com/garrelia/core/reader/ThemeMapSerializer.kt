package com.garrelia.core.reader

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A nullable map of custom themes; entries without a string `background` or that fail to parse
 * are dropped, and an empty result is read as null.
 */
object ThemeMapSerializer : KSerializer<Map<String, CustomReadingTheme>?> {

    private val mapSerializer = MapSerializer(String.serializer(), CustomReadingTheme.serializer())
    /**
     * Nullable, so a null map can be written and read.
     */
    override val descriptor: SerialDescriptor = mapSerializer.descriptor.nullable

    /** Encode the map as a nullable serializable value. */
    fun encodeThemes(encoder: Encoder, value: Map<String, CustomReadingTheme>?) {
        when (value) {
            null -> encoder.encodeNull()
            else -> encoder.encodeSerializableValue(mapSerializer, value)
        }
    }

    /** Decode the map leniently: drop entries that don't parse; non-object JSON → null. */
    fun decodeThemes(decoder: Decoder): Map<String, CustomReadingTheme>? {
        // Formats other than JSON decode the map strictly. Any failure yields null instead of
        // dropping single entries.
        val jsonDecoder = decoder as? JsonDecoder
            ?: return runCatching { decoder.decodeSerializableValue(mapSerializer) }.getOrNull()?.takeIf { it.isNotEmpty() }
        // JSON null, arrays and primitives all give null without throwing.
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject ?: return null
        return obj.mapNotNull { (key, value) ->
            val isV2 = ((value as? JsonObject)?.get("background") as? JsonPrimitive)?.isString == true
            if (!isV2) null
            else jsonDecoder.json.runCatching { decodeFromJsonElement(CustomReadingTheme.serializer(), value) }
                .getOrNull()?.let { key to it }
        }.toMap().takeIf { it.isNotEmpty() }
    }

    override fun serialize(encoder: Encoder, value: Map<String, CustomReadingTheme>?) =
        encodeThemes(encoder, value)

    override fun deserialize(decoder: Decoder): Map<String, CustomReadingTheme>? = decodeThemes(decoder)
}
