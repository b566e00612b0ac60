package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Presence of a peer: what it does and how long it's been offline.
 *
 * While [online] is true the peer shows its activity; otherwise the
 * time since [at] (an ISO-8601 instant).
 */
@Serializable
data class ReadersPresence(
    val activity: PresenceActivity? = null,
    private val at: String? = null,
    val online: Boolean = false,
) {
    /**
     * Null when at is absent or not valid ISO-8601; never throws.
     */
    fun parseAt(): Instant? = at?.let { runCatching { Instant.parse(it) }.getOrNull() }

    fun describe(now: Instant): String {
        if (online) {
            // An "offline" activity while online still reads as online.
            return activity?.let {
                if (it == PresenceActivity.offline) Localizer.localize("Online") else it.displayName
            } ?: Localizer.localize("Online")
        }

        // Missing or unparseable at reads as plain Offline.
        val t = parseAt() ?: return Localizer.localize("Offline")

        // Clamped at zero, so an instant after now reads as just now.
        val seconds = Duration.between(t, now).seconds.coerceAtLeast(0)
        // 365 days or more shows Disappearing instead of a week count.
        if (seconds >= 60L * 60 * 24 * 365) return Localizer.localize("Disappearing")

        return when {
            seconds < 60 -> Localizer.localize("Last seen just now")

            seconds < 60 * 60 -> {
                val m = seconds / 60
                Localizer.localize("Last seen %1\$@ min ago", m)
            }

            seconds < 60 * 60 * 24 -> {
                val h = seconds / 3600
                Localizer.localize("Last seen %1\$@ h ago", h)
            }

            seconds < 60 * 60 * 24 * 7 -> {
                val days = seconds / 86400
                Localizer.localize("Last seen %1\$@ d ago", days)
            }

            else -> {
                // Whole weeks, rounded down: 20 days gives 2.
                val w = seconds / (86400 * 7)
                Localizer.localize("Last seen %1\$@ w ago", w)
            }
        }
    }
}
