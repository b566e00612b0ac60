/*
 * Reads optional typed values out of a parsed kotlinx.serialization JSON tree without throwing: a
 * missing key or an element of the wrong shape gives null, and the extension functions at the end
 * forward to the same accessors.
 */
package com.garrelia.core.markup

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Thin accessors over the parsed [JsonArray]/[JsonObject] payload. */
object JsonReader {
    /**
     * Array elements that are not objects are dropped, and a null array gives an empty list.
     */
    fun getObjects(array: JsonArray?): List<JsonObject> =
        array?.mapNotNull { it as? JsonObject } ?: emptyList()

    /**
     * Only quoted string literals count, so a bare number such as 5 gives null.
     */
    fun getString(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    fun getInt(obj: JsonObject, key: String): Int? = (obj[key] as? JsonPrimitive)?.intOrNull

    fun getDouble(obj: JsonObject, key: String): Double? = (obj[key] as? JsonPrimitive)?.doubleOrNull

    fun getBoolean(obj: JsonObject, key: String): Boolean? = (obj[key] as? JsonPrimitive)?.booleanOrNull
}

internal fun JsonObject.getString(key: String): String? = JsonReader.getString(this, key)

internal fun JsonObject.getDouble(key: String): Double? = JsonReader.getDouble(this, key)

internal fun JsonObject.getBoolean(key: String): Boolean? = JsonReader.getBoolean(this, key)
