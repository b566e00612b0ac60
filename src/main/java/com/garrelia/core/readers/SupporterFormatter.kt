package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

object SupporterFormatter {

/** Human-readable supporter time, e.g. years and months joined by commas. */
fun formatSupporter(time: SupporterTime): String {
    val parts = mutableListOf<String?>()
    time.years.takeIf { it > 0 }?.let {
        parts += if (it == 1) Localizer.localize("1 supporter year")
        else Localizer.localize("%1\$@ supporter years", it)
    }
    time.months.takeIf { it > 0 }?.let {
        parts += if (it == 1) Localizer.localize("1 supporter month")
        else Localizer.localize("%1\$@ supporter months", it)
    }
    // Zero years and months give an empty string; 2 years 1 month gives both parts joined by ", ".
    return parts.filterNotNull().joinToString(", ")
}

/** True for an unreachable server, an unreadable body, or a 5xx status. */
fun isUnavailable(error: ApiException): Boolean =
    error.code == "unreachable" || error.code == "unreadable" || error.status >= 500
}
