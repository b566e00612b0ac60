package com.garrelia.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Lenient readers for single fields of a JSON object: a field of another JSON type reads as null. */
object JsonFields {
    /** The field's text when it is a JSON string; a number, boolean or null gives null. */
    fun getString(obj: JsonObject, key: String): String? = obj[key]?.primitiveString()

    /** The same as [getString]. */
    fun string(obj: JsonObject, key: String): String? = getString(obj, key)

    /** The same as [getString]. */
    fun stringField(obj: JsonObject, key: String): String? = getString(obj, key)

    fun getInt(obj: JsonObject, key: String): Int? {
        val p = obj[key] as? JsonPrimitive ?: return null
        // Fractional numbers truncate toward zero, so 2.7 becomes 2. Values beyond Int range clamp to
        // its limits.
        return p.intOrNull ?: p.doubleOrNull?.toInt()
    }

    /** Anything other than a JSON boolean, including a missing key, gives null. */
    fun getBoolean(obj: JsonObject, key: String): Boolean? = (obj[key] as? JsonPrimitive)?.booleanOrNull

    /** A copy with each field set to its value, or removed where the value is null. */
    fun JsonObject.withFields(vararg fields: Pair<String, JsonElement?>): JsonObject {
        val out = toMutableMap()
        for ((key, value) in fields) if (value == null) out.remove(key) else out[key] = value
        return JsonObject(out)
    }
}

/** The text of this element when it is a JSON string primitive, else null. */
fun JsonElement.primitiveString(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** The field [key] when it holds a JSON string, else null. */
fun JsonObject.stringField(key: String): String? = JsonFields.getString(this, key)
