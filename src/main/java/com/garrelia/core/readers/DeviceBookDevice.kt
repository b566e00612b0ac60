package com.garrelia.core.readers

import java.time.Instant
import kotlinx.serialization.Serializable

/** A device registered in a device room. */
@Serializable
data class DeviceBookDevice(
    val id: String,
    val name: String = "",
    val model: String? = null,
    val system: String? = null,
    val appVersion: String? = null,
    val lastSeen: String? = null,
    val takesBooks: Boolean = true,
) {
    /**
     * Parsed again on every read.
     */
    val lastSeenTime: Instant? get() = lastSeen?.let(ReadersPromotion::parseInstant)

    // A device that was never seen counts as older than any limit.
    fun isOlderThanHours(hours: Int, now: Instant = Instant.now()): Boolean {
        val seen = lastSeenTime ?: return true
        // 3600L keeps the product in Long so large hours cannot overflow; exactly at the limit is
        // not older: hours = 2, 7200 seconds apart gives false.
        return now.epochSecond - seen.epochSecond > hours * 3600L
    }

    /** Platform label derived from the model, then the system, then the name. */
    fun platform(): String {
        val m = model.orEmpty().lowercase()
        val s = system.orEmpty().lowercase()
        return when {
            // Model prefixes are checked before the system, so the model decides the label.
            m.startsWith("ipad") -> "iPad"
            m.startsWith("iphone") -> "iPhone"
            m.startsWith("mac") || m.startsWith("imac") -> "Mac"
            s.startsWith("android") -> "Android"
            s.startsWith("windows") -> "Windows"
            s.startsWith("linux") -> "Linux"
            s.startsWith("macos") -> "Mac"
            name.isNotEmpty() -> name
            else -> model?.takeIf { it.isNotEmpty() } ?: "Device"
        }
    }
}
