package com.garrelia.core.reader

import kotlinx.serialization.Serializable

/** How the reader advances to the next or previous page. */
@Serializable
enum class PageTurnStyle(val displayName: String) {
    /**
     * These constant names are the serialized form, so renaming one stops stored settings from
     * decoding; displayName is free to change.
     */
    slide("Slide"),
    pageCurl("Curl"),
    fade("Fade"),
    fold("Fold"),
    scroll("Scroll"),
    /** The continuous (scrolled) layout with a horizontal drag axis. */
    scrollSideways("Scroll Sideways");

    /**
     * Both scroll styles lay text out continuously; every other style turns whole pages.
     */
    val isPaged: Boolean get() = this != scroll && this != scrollSideways

    /**
     * Falls back to [scroll] when sideways scrolling is not [allowed], so a
     * stale or restored setting still resolves to a style that can run.
     */
    fun resolveSideways(allowed: Boolean): PageTurnStyle =
        if (this == scrollSideways && !allowed) scroll else this

    companion object {
        /** The styles offered, in declaration order; sideways scrolling only when allowed. */
        fun filterAvailable(sidewaysAllowed: Boolean): List<PageTurnStyle> =
            if (sidewaysAllowed) entries.toList() else entries.filterNot { it == scrollSideways }
    }
}
