package com.garrelia.desktop

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A place in a book, in any of the several ways the engine names one.
 */
internal sealed class EnginePosition {
    data object Here : EnginePosition()
    data object Start : EnginePosition()
    data object End : EnginePosition()
    /**
     * Values outside 0 to 1 are clamped when sent, so Fraction(1.3) goes out as 1.0 and
     * Fraction(-0.2) as 0.0.
     */
    data class Fraction(val value: Double) : EnginePosition()
    data class Page(val value: Int) : EnginePosition()
    data class Anchor(val name: String) : EnginePosition()

    /** A character offset, converted through the cuts before it goes out. */
    data class Offset(val value: Int) : EnginePosition()

    /**
     * The position this names, as JSON, for the commands that take a place.
     */
    fun toJson(cuts: HyphenCuts): String {
        /**
         * Every kind carries "kind"; Here, Start and End carry nothing else, while the rest add
         * "value".
         */
        val obj = when (this) {
            is Here -> JsonObject(mapOf("kind" to JsonPrimitive("here")))
            is Start -> JsonObject(mapOf("kind" to JsonPrimitive("start")))
            is End -> JsonObject(mapOf("kind" to JsonPrimitive("end")))
            is Fraction -> JsonObject(mapOf(
                "kind" to JsonPrimitive("fraction"),
                "value" to JsonPrimitive(value.coerceIn(0.0, 1.0)),
            ))
            is Page -> JsonObject(mapOf(
                "kind" to JsonPrimitive("page"),
                "value" to JsonPrimitive(value),
            ))
            is Anchor -> JsonObject(mapOf(
                "kind" to JsonPrimitive("anchor"),
                "value" to JsonPrimitive(name),
            ))
            is Offset -> JsonObject(mapOf(
                "kind" to JsonPrimitive("offset"),
                "value" to JsonPrimitive(cuts.expandIndex(value)),
            ))
        }
        /**
         * Compact JSON, for example {"kind":"page","value":3} for Page(3).
         */
        return obj.toString()
    }
}
