/*
 * Turns a SubtitleStyle into one JSON object with a key per field, writing the font through its
 * key and enums by name, and reads it back the same way. serialize builds the object and hands it
 * to a JSON encoder as an element, or to any other encoder as text; deserialize mirrors this by
 * decoding an element or parsing a string. Fields are read one at a time, so each missing or
 * wrongly typed value falls back on its own.
 */
package com.garrelia.core.media

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Persists [SubtitleStyle] as a JSON object; encoders that are not JSON encoders
 * get the object as a string.
 *
 * On read all fields are optional and fall back to the default style; unknown
 * enum names fall back to their defaults.
 */
object SubtitleStyleSerializer : KSerializer<SubtitleStyle> {
    /**
     * Reuses JsonObject's descriptor, since the value is written as a JSON object.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: SubtitleStyle) {
        val obj = buildJsonObject {
            put("size", value.size)
            // The font goes out through toKey and comes back through FontSelector.parse, so these
            // two must stay in step.
            put("font", value.font.toKey())
            put("bold", value.bold)
            put("textColor", value.textColor)
            put("textOpacity", value.textOpacity)
            put("outline", value.outline)
            put("outlineColor", value.outlineColor)
            put("shadow", value.shadow)
            put("box", value.box)
            put("boxColor", value.boxColor)
            // Enums are written by name and read back by exact name match, so renaming an entry
            // makes stored values fall back.
            put("boxShape", value.boxShape.name)
            put("glow", value.glow)
            put("spacing", value.spacing)
            put("position", value.position.name)
            put("offset", value.offset)
        }
        val je = encoder as? JsonEncoder
        // The string branch pairs with the string-parsing branch in deserialize.
        if (je != null) je.encodeJsonElement(obj) else encoder.encodeString(obj.toString())
    }

    override fun deserialize(decoder: Decoder): SubtitleStyle {
        val je = decoder as? JsonDecoder
        // Text that is not valid JSON makes parseToJsonElement throw instead of giving the default
        // style.
        val root: JsonElement = je?.decodeJsonElement()
            ?: Json.parseToJsonElement(decoder.decodeString())
        // A root that is not an object, such as an array or a bare number, yields the default
        // style.
        val j = root as? JsonObject ?: return SubtitleStyle()
        val d = SubtitleStyle()
        // num skips quoted values, so "size":"12" falls back to the default, while str takes only
        // quoted values; bool has no such check.
        fun num(k: String): Double? = (j[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        fun str(k: String): String? = (j[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun bool(k: String): Boolean? = (j[k] as? JsonPrimitive)?.booleanOrNull
        // A missing boxShape gives block, while a present but unknown name like "oval" gives the
        // default's shape.
        return SubtitleStyle(
            size = num("size") ?: d.size,
            font = str("font")?.let { FontSelector.parse(it) } ?: d.font,
            bold = bool("bold") ?: d.bold,
            textColor = str("textColor") ?: d.textColor,
            textOpacity = num("textOpacity") ?: d.textOpacity,
            outline = num("outline") ?: d.outline,
            outlineColor = str("outlineColor") ?: d.outlineColor,
            shadow = bool("shadow") ?: d.shadow,
            box = num("box") ?: d.box,
            boxColor = str("boxColor") ?: d.boxColor,
            // a missing boxShape means block
            boxShape = if (j.containsKey("boxShape"))
                SubtitleStyle.BoxShape.entries.firstOrNull { it.name == str("boxShape") } ?: d.boxShape
            else SubtitleStyle.BoxShape.block,
            glow = num("glow") ?: d.glow,
            spacing = num("spacing") ?: d.spacing,
            position = SubtitleStyle.VerticalPosition.entries.firstOrNull { it.name == str("position") } ?: d.position,
            offset = num("offset") ?: d.offset,
        )
    }
}
