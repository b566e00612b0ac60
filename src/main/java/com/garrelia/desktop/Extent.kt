package com.garrelia.desktop

/**
 * An offset described either as a fraction ([Share]) or as a CSS pixel distance ([Css]).
 */
sealed interface Extent {
    /** Offset as a fraction [of] the whole extent. */
    data class Share(val of: Float) : Extent
    /** Offset as CSS [pixels]. */
    data class Css(val pixels: Float) : Extent
}
