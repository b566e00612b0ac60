/*
 * Holds a reader's support status as a serializable record and derives views from it: supporter
 * time, badge counts per tier, and whether support is active. Each derived property falls back
 * through the fields in a fixed order. The companion builds an instance from a ReadersUser, either
 * forcing supporter status with a given donated amount or copying the remote support fields.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ReadersSupport(
    val supporter: Boolean = false,
    val badge: String? = null,
    val badges: Map<String, Int>? = null,
    val level: Int? = null,
    val monthsGrey: Boolean? = null,
    val lifetime: Boolean? = null,
    val donated: Int? = null,
) {
    val yearMonth: SupporterTime get() {
        // A badge map counts only if it has a "year" or "month" key, and a missing one of the two
        // reads as 0. For example, {"year": 2} gives SupporterTime(2, 0).
        badges?.takeIf { it.containsKey("year") || it.containsKey("month") }?.let { b ->
            val y = b["year"] ?: 0
            val m = b["month"] ?: 0
            return SupporterTime(y, m)
        }
        return SupporterTime.fromTipCents(donated ?: 0)
    }

    // Uses the per-tier badge map first, then a split of the donated amount, then the single badge.
    val badgeCounts: Map<ReadingTier, Int>
        get() {
            badges?.let { b ->
                return b.mapNotNull { (key, count) ->
                    val tier = findBadgeByName(key)
                    // Names that match no tier are dropped, as are counts of zero or less.
                    if (tier != null && count > 0) tier to count else null
                }.toMap()
            }
            donated?.takeIf { it > 0 }?.let { cents ->
                return ReadingTier.TierBreakdown.splitByTier(cents)
            }
            badge?.let { b -> findBadgeByName(b)?.let { return mapOf(it to 1) } }
            return emptyMap()
        }

    /**
     * A null level counts as 0.
     */
    val isSupporterActive: Boolean get() = supporter || (level ?: 0) > 0

    companion object {
        /**
         * Names match tiers regardless of case.
         */
        fun findBadgeByName(name: String) = ReadingTier.entries.find { it.name.equals(name, ignoreCase = true) }

        fun buildFromUser(user: ReadersUser, forced: Boolean, donated: Int): ReadersSupport {
            val remoteSupport = user.support
            val level = user.activity?.level
            // A forced build leaves the badge fields null, so badgeCounts falls through to
            // splitting the given donated amount.
            return if (forced) {
                ReadersSupport(supporter = true, level = level, donated = donated)
            } else {
                ReadersSupport(
                    supporter = remoteSupport?.supporter ?: false,
                    badge = remoteSupport?.badge,
                    level = level,
                    monthsGrey = remoteSupport?.monthsGrey,
                    lifetime = remoteSupport?.lifetime,
                    donated = remoteSupport?.donated,
                )
            }
        }
    }
}
