package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import java.time.Instant

/**
 * Remembers when the server was first found unreachable, so the readers tab can tell whether to
 * show saved data. Stays pure (no UI or storage).
 */
class OfflineTracker {
    var lastOnline: Instant? = null
        private set

    /** The timestamp to show for "what was saved …". Until a failure is recorded, that is now. */
    fun choose(saved: Instant?, now: Instant = Instant.now()): Instant? = if (lastOnline == null) now else saved

    fun recordFailure(error: Throwable, at: Instant = Instant.now()): Boolean {
        // Any error that isn't an ApiException counts as the server being unreachable, so plain
        // network failures also fall back to saved data.
        val shouldFallback = (error as? ApiException)?.let(SupporterFormatter::isUnavailable) ?: true
        // Only the first failure sets the time. Later ones keep it until clearLastOnline.
        if (shouldFallback && lastOnline == null) lastOnline = at
        return shouldFallback
    }

    fun clearLastOnline() {
        lastOnline = null
    }

    companion object {
        fun offlineMessage(savedAt: Instant?, since: (Instant) -> String): String =
            savedAt?.let { Localizer.localize("The Calibre Reader server can't be reached. Showing what was saved %1$@.", since(it)) }
                ?: Localizer.localize("The Calibre Reader server can't be reached. Showing what was saved on this device.")
    }
}
