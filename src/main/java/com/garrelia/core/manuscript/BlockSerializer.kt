/*
 * Converts manuscript blocks to and from JSON by building and reading the JSON element tree
 * directly, so it only works with kotlinx JSON encoders and decoders; any other format fails on
 * the casts in the two json() helpers. serialize picks one object shape per block subtype and
 * encodes runs with the shared runs serializer through the same Json instance. deserialize checks
 * the root for each kind's member in a fixed order and returns the first match, with the runs and
 * level helpers filling in defaults for missing fields.
 */
package com.garrelia.core.manuscript

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// A block is written as a JSON object with one member named after its kind.
// That member holds the block's fields: positional ones as `_0`, `_1`, `_2`,
// and the nesting level as `level`. Anything unrecognised reads back as an
// empty paragraph.
internal object BlockSerializer : KSerializer<Manuscript.Block> {

    /**
     * Reused for every block kind so that runs are encoded and decoded with the caller's Json
     * configuration.
     */
    private val runsSerializer = ListSerializer(Manuscript.Run.serializer())
    /**
     * The JsonElement descriptor is borrowed because the written shape differs from one block kind
     * to the next.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Manuscript.Block) {
        val json = encoder.json()
        val element = when (value) {
            is Manuscript.Block.Paragraph -> buildJsonObject {
                putJsonObject("paragraph") { put("_0", json.encodeToJsonElement(runsSerializer, value.runs)) }
            }
            is Manuscript.Block.Heading -> buildJsonObject {
                putJsonObject("heading") {
                    put("level", value.level)
                    // Runs sit under _1 because the heading's level takes position 0, which is
                    // written as "level" instead.
                    put("_1", json.encodeToJsonElement(runsSerializer, value.runs))
                }
            }
            is Manuscript.Block.ListItem -> buildJsonObject {
                putJsonObject("listItem") {
                    // The kind is stored by enum name, and deserialize matches it back by that
                    // name.
                    put("_0", value.kind.name)
                    put("level", value.level)
                    put("_2", json.encodeToJsonElement(runsSerializer, value.runs))
                }
            }
            is Manuscript.Block.Picture -> buildJsonObject {
                putJsonObject("picture") { put("_0", value.id) }
            }
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): Manuscript.Block {
        val json = decoder.json()
        // jsonObject throws if the block's JSON is not an object, such as an array or string.
        val root = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // The order of these checks matters: an object holding both "paragraph" and "heading"
        // reads as a paragraph.
        root["paragraph"]?.let { body ->
            return Manuscript.Block.Paragraph(runs(json, body.jsonObject["_0"]))
        }
        root["heading"]?.let { body ->
            val o = body.jsonObject
            return Manuscript.Block.Heading(level(o), runs(json, o["_1"]))
        }
        root["listItem"]?.let { body ->
            val o = body.jsonObject
            // An unknown or missing name, for example "_0": "roman", falls back to bulleted.
            val kind = Manuscript.ListKind.entries.firstOrNull { it.name == o["_0"]?.jsonPrimitive?.content }
                ?: Manuscript.ListKind.bulleted
            return Manuscript.Block.ListItem(kind, level(o), runs(json, o["_2"]))
        }
        root["picture"]?.let { body ->
            return Manuscript.Block.Picture(body.jsonObject["_0"]?.jsonPrimitive?.content ?: "")
        }
        return Manuscript.Block.Paragraph(emptyList())
    }

    // A missing runs member reads as no runs.
    private fun runs(json: Json, element: JsonElement?): List<Manuscript.Run> =
        element?.let { json.decodeFromJsonElement(runsSerializer, it) } ?: emptyList()

    // A missing or non-primitive level reads as 0.
    private fun level(o: JsonObject): Int = (o["level"] as? JsonPrimitive)?.int ?: 0

    private fun Encoder.json(): Json = (this as JsonEncoder).json

    private fun Decoder.json(): Json = (this as JsonDecoder).json
}
