package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * The supporter words: supporter time, donor badges and activity level,
 * put into lines for display.
 */
object SupporterTexts {
    /**
     * Supporter time from a tip total when one is given, else the support's
     * own.
     */
    fun supporterTime(support: ReadersSupport, tipCents: Int?): SupporterTime = when {
        // A zero or negative tip total counts as none, so the support's own time is used.
        tipCents != null && tipCents > 0 -> SupporterTime.fromTipCents(tipCents)
        else -> support.yearMonth
    }

    /** Donor badge counts from a tip total when one is given, else the support's own. */
    fun tipBadgeCounts(support: ReadersSupport, tipCents: Int?): Map<ReadingTier, Int> = when {
        tipCents != null && tipCents > 0 -> ReadingTier.splitByTier(tipCents)
        else -> support.badgeCounts
    }

    /**
     * Everything the reader has earned in one line: supporter, supporter
     * time, donor badges and activity level, joined by semicolons.
     **/
    fun badgeLine(support: ReadersSupport, tipCents: Int?): String {
        val parts = mutableListOf<String>()
        if (support.supporter) parts.add(Localizer.localize("Supporter", *arrayOf<Any?>()))
        val tiers = tipBadgeCounts(support, tipCents)
        // Tiers run in reverse declaration order, and tiers missing from the map are skipped.
        val tierParts = ReadingTier.entries.reversed().mapNotNull { tier ->
            tiers[tier]?.let { n -> Localizer.localize("%1\$@ %2\$@", *arrayOf<Any?>(n, tier.label())) }
        }
        // Time is added before the badge list although the badges are counted first, so the line
        // reads supporter, time, badges, level.
        val time = supporterTime(support, tipCents)
        if (!time.isZero) {
            val supporter = SupporterFormatter.formatSupporter(time)
            // A null monthsGrey counts as not greyed.
            parts.add(if (support.monthsGrey == true) {
                Localizer.localize("%1\$@ (greyed: no tip for six months)", *arrayOf<Any?>(supporter))
            } else supporter)
        }
        if (tierParts.isNotEmpty()) parts.add(Localizer.localize("Donor badges: %1\$@", *arrayOf<Any?>(tierParts.joinToString(", "))))
        // A null, zero or negative level adds no part.
        support.level?.let { level ->
            if (level > 0) {
                val parts2 = BadgeLevel.distribute(level)
                val detail = BadgeLevel.entries.reversed().mapNotNull { tier ->
                    parts2[tier]?.let { count -> Localizer.localize("%1\$@ %2\$@", *arrayOf<Any?>(count, tier.label)) }
                }
                parts.add(Localizer.localize("Activity level %1\$@ (%2\$@)", *arrayOf<Any?>(level, detail.joinToString(", "))))
            }
        }
        // Empty when nothing has been earned.
        return parts.joinToString("; ")
    }

    /**
     * The state in sentences, one per line: what was tipped or how support
     * and badges add up, and how the activity level counts.
     */
    fun supportDescription(support: ReadersSupport, tipCents: Int?): String {
        val parts = mutableListOf<String>()
        // A positive tip total takes precedence over the support's own badge and time.
        if (tipCents != null && tipCents > 0) {
            parts.add(Localizer.localize("Tipped so far: US\$%1\$@", *arrayOf<Any?>(tipCents)))
        } else if (support.badge == null && support.yearMonth.isZero) {
            if (support.supporter) parts.add(Localizer.localize("Supports Calibre Reader.", *arrayOf<Any?>()))
        } else {
            parts.add(Localizer.localize("A supporter month each US\$5 tipped in all, a year each twelve months; and donor badges add up: a bookmark each US\$5, a book each US\$25, a shelf each US\$125, a library each US\$625.", *arrayOf<Any?>()))
        }
        val level = support.level
        if (level != null && level > 0) {
            parts.add(Localizer.localize("Activity level %1\$@: a star each level, four stars a moon, four moons a sun, four suns a crown.", *arrayOf<Any?>(level)))
        }
        return parts.joinToString("\n")
    }
}
