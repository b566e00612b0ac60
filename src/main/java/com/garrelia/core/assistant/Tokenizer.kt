package com.garrelia.core.assistant

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Text in, token ids out, and back.
 */
interface Tokenizer {
    fun encode(text: String): List<Int>
    fun decode(tokens: List<Int>): String

    /**
     * The id of a single added token (such as `<end_of_turn>`) or `null` when the vocab has no
     * such token.
     */
    fun tokenIdOf(token: String): Int?

    /** Picks the implementation from the tokenizer's JSON settings. */
    companion object Factory {
        fun load(file: File): Tokenizer = fromJson(file.readText())

        fun fromJson(json: String): Tokenizer {
            val root = Json.parseToJsonElement(json).jsonObject
            // A missing byte_fallback, or one that is not a boolean, counts as false.
            val byteFallback = root["model"]?.jsonObject
                ?.get("byte_fallback")?.jsonPrimitive?.booleanOrNull == true
            // A missing key renders as "null". The quotes make the test match only the JSON string
            // value "ByteLevel".
            val hasByteLevel = "${root["pre_tokenizer"]}${root["decoder"]}".contains("\"ByteLevel\"")
            // Only byte_fallback with no ByteLevel settings selects BpeTokenizer. Every other
            // combination falls back to byte-level BPE.
            return if (byteFallback && !hasByteLevel) BpeTokenizer.fromJson(json)
            else ByteLevelBpeTokenizer.fromJson(json)
        }
    }
}
