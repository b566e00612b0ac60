/*
 * Reads one field of a JSON object leniently, yielding null when the key is missing or holds an
 * object, an array or a primitive of the wrong kind.
 */
package com.garrelia.core.notes

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

// Lenient readers for single fields of a JSON object.

internal fun getString(obj: JsonObject, key: String): String? =
    (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun getInt(obj: JsonObject, key: String): Int? {
    val p = obj[key] as? JsonPrimitive ?: return null
    // Decimals fall back to truncation toward zero, so 3.9 becomes 3 and -2.5 becomes -2.
    return p.intOrNull ?: p.doubleOrNull?.toInt()
}

internal fun getBoolean(obj: JsonObject, key: String): Boolean? = (obj[key] as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.stringOrNull(key: String): String? = getString(this, key)
