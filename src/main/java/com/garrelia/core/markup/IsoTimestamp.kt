/*
 * Formats epoch milliseconds as an ISO-8601 UTC string with exactly three fractional digits and a
 * literal Z, using one shared formatter.
 */
package com.garrelia.core.markup

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * ISO-8601 形式の UTC タイムスタンプ。常にミリ秒精度で `Z` 接尾辞付き。
 * 入力はエポックからのミリ秒。
 */
object IsoTimestamp {
    private val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    fun formatMillis(millis: Long): String = formatter.format(Instant.ofEpochMilli(millis))
}
