package com.garrelia.core.search

import java.time.LocalDate
import java.time.ZoneId

/**
 * Form for the Advanced search grid. [from]/[to] are effective only when their
 * `limitsFrom`/`limitsTo` flag is true. Converted to an [AdvancedSearch] by
 * [toSearchCriteria].
 */
data class AdvancedForm(
    val search: AdvancedSearch = AdvancedSearch(),
    val limitsFrom: Boolean = false,
    val limitsTo: Boolean = false,
    val from: LocalDate = LocalDate.now().minusYears(10),
    val to: LocalDate = LocalDate.now(),
) {
    /** Build the criteria, stamping [scope] and the active date limits as epoch millis at the start of day in [zone]. */
    fun toSearchCriteria(scope: SearchScope, zone: ZoneId = ZoneId.systemDefault()): AdvancedSearch =
        search.copy(
            publishedFrom = if (limitsFrom) from.atStartOfDay(zone).toInstant().toEpochMilli() else null,
            publishedTo = if (limitsTo) to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1 else null,
            scope = scope,

        )
}
