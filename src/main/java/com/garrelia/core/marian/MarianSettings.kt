/*
 * Holds the fixed parameters of a Marian translation model, built by parsing one JSON object from
 * a file. Every field except targetCodes is required, and a missing key or mistyped value makes
 * loading fail.
 */
package com.garrelia.core.marian

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Parameters of a Marian translation model, read from a JSON file. */
data class MarianSettings(
    val pair: String,
    val layers: Int,
    val heads: Int,
    val headSize: Int,        // per-head dimension
    val decoderStart: Int,    // token id that seeds generation
    val end: Int,             // end-of-sentence token id
    val pad: Int,
    val unknown: Int,
    val maxPositions: Int,
    private val targetCodes: List<String>,
) {
    companion object {
        fun fromFile(file: File): MarianSettings {
            // The top-level JSON value must be an object, or jsonObject throws.
            val o = Json.parseToJsonElement(file.readText()).jsonObject
            // Reads a required key as an integer; getValue throws on a missing key, and int throws
            // on a non-integer value.
            fun i(k: String) = o.getValue(k).jsonPrimitive.int
            // targetCodes may be absent, which yields an empty list.
            return MarianSettings(
                pair = o.getValue("pair").jsonPrimitive.content,
                layers = i("layers"),
                heads = i("heads"),
                headSize = i("headSize"),
                decoderStart = i("decoderStart"),
                end = i("end"),
                pad = i("pad"),
                unknown = i("unknown"),
                maxPositions = i("maxPositions"),
                targetCodes = o["targetCodes"]?.jsonArray?.map { it.jsonPrimitive.content }
                    ?: emptyList(),
            )
        }
    }
}
