package com.garrelia.core.storage

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal object TimestampParser {
    /** An ISO-8601 time, with an offset or as an instant, in epoch milliseconds; null if it is neither. */
    fun parseTimestamp(element: JsonElement?): Long? {
        // A JSON null or a non-primitive gives null.
        val text = (element as? JsonPrimitive)?.contentOrNull ?: return null
        // Each parse is wrapped in runCatching, so malformed text gives null instead of throwing.
        return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
    }

    /** A number, or a string holding one; null otherwise. */
    fun parseLong(element: JsonElement?): Long? {
        val primitive = element as? JsonPrimitive ?: return null
        // A value with a fraction, or beyond the range of Long, gives null.
        return primitive.longOrNull ?: primitive.contentOrNull?.toLongOrNull()
    }
}
