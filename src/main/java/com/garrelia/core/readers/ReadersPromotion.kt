/*
 * Holds a serializable promotion with headline, message and optional start and end timestamps kept
 * as raw ISO-8601 offset strings. parsedEndsAt turns the end string into an Instant through
 * parseInstant. formatUntil then renders that instant in a given zone and locale as a medium date
 * with short time, inside a localized template.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class ReadersPromotion(
    val id: Int,
    val headline: String,
    val message: String,
    private val startsAt: String? = null,
    private val endsAt: String? = null,
    private val lifetimeUSD: Double? = null,
) {
    fun parsedEndsAt(): Instant? = endsAt?.let { parseInstant(it) }

    fun formatUntil(
        zoneId: ZoneId = ZoneId.systemDefault(),
        format: Locale = AppLocale.locale(),
    ): String? {
        // A missing or unparsable end yields null instead of a string.
        val date = parsedEndsAt() ?: return null
        val formatted = date.atZone(zoneId)
            .format(
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(format),
            )
        return Localizer.localize("Until %1\$@", formatted)
    }

    companion object {
        /** Parses an ISO-8601 offset timestamp; null if it cannot be parsed. */
        fun parseInstant(s: String): Instant? =
            runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
    }
}
