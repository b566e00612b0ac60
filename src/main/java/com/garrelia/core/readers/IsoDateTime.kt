/*
 * Converts between epoch milliseconds and UTC ISO-8601 text with millisecond precision and a
 * literal Z. Parsing tries the offset form first, then the instant form, and returns null when
 * both fail.
 */
package com.garrelia.core.readers

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object IsoDateTime {
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)

    fun formatEpochMillis(millis: Long): String = formatter.format(Instant.ofEpochMilli(millis))

    fun parseToEpochMillis(value: String): Long? =
        runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}
