/*
 * Helpers for building and reading kotlinx.serialization JSON trees. They provide shared media
 * types for OkHttp request bodies, a tolerant array reader, and jsonObjectOf, which converts plain
 * Kotlin values into JsonElements recursively.
 */
package com.garrelia.core.storage

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType

val jsonMediaType = "application/json".toMediaType()
val octetStreamType = "application/octet-stream".toMediaType()

/**
 * Get array elements from a JSON object, filtering to JsonObject entries only.
 */
fun getObjects(obj: JsonObject, field: String): List<JsonObject> {
    // A missing field or a non-array value gives an empty list rather than an error, and
    // non-object elements are skipped.
    val array = obj[field] as? JsonArray ?: return emptyList()
    return array.mapNotNull { it as? JsonObject }
}

fun jsonObjectOf(vararg pairs: Pair<String, Any?>): JsonObject {
    // If a key is repeated, associate keeps the last pair.
    val elements = pairs.associate { (k, v) -> k to toJsonElement(v) }
    return JsonObject(elements)
}

/**
 * Maps and lists are converted element by element, and any other type falls back to its toString
 * as a JSON string.
 */
private fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> {
        JsonObject((value as Map<String, Any?>).mapValues { toJsonElement(it.value) })
    }
    is List<*> -> JsonArray(value.map(::toJsonElement))
    else -> JsonPrimitive(value.toString())
}
