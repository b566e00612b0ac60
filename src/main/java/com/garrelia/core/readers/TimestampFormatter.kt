package com.garrelia.core.readers

import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Integer division truncates toward zero: 1999 becomes 1000, and -1500 becomes -1000.
 */
object TimestampFormatter {
  /** ISO-8601 UTC text of `millis`, with the milliseconds dropped. */
  fun format(millis: Long): String =
    DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis / 1000 * 1000))
}
