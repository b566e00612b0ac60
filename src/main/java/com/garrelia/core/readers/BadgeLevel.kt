package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * A level's worth is fixed so a count always splits into the same tiers — 23 is a sun, a moon
 * and three stars.
 */
enum class BadgeLevel(val levels: Int) {
    star(1), moon(4), sun(16), crown(64);

    val label get() = when (this) {
        star -> Localizer.localize("Star")
        moon -> Localizer.localize("Moon")
        sun -> Localizer.localize("Sun")
        crown -> Localizer.localize("Crown")
    }

    companion object {
        /** count split highest tier first: 124 → 1 crown, 3 suns, 3 moons. */
        fun distribute(count: Int): Map<BadgeLevel, Int> {
            // Negative counts give an empty map.
            var remaining = maxOf(count, 0)
            val out = linkedMapOf<BadgeLevel, Int>()
            // Highest tier first. Tiers with a zero count are left out, and the linked map keeps
            // that order.
            for (level in values().reversed()) {
                val n = remaining / level.levels
                if (n > 0) out[level] = n
                // Each worth divides the next (1, 4, 16, 64), so the remainder ends at zero after
                // stars.
                remaining %= level.levels
            }
            return out
        }
    }
}
