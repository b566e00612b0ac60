package com.garrelia.desktop

/**
 * Function that ignores its argument and always yields null.
 */
internal object NullResultFunction : (Any?) -> Nothing? {
    /**
     * Nothing? has only null as a value, so this fits any nullable-result function slot.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
