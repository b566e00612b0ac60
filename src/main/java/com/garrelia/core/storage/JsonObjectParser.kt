package com.garrelia.core.storage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Callers read keys without a null check, so unparsable bytes look the same as missing keys.
 */
internal object JsonObjectParser {
    /** The bytes as a JSON object, or an empty one when they are not one. */
    fun parseObject(bytes: ByteArray): JsonObject =
        runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
}
