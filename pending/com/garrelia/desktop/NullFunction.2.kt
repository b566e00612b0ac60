package com.garrelia.desktop

/**
 * Ignores its argument and always returns null, for any input.
 */
object NullFunction : (Any?) -> Nothing? {
    fun mapToNull(item: Any?): Nothing? = null

    override fun invoke(item: Any?): Nothing? = mapToNull(item)
}
