package com.garrelia.desktop

/**
 * Maps any input, null included, to null; one shared instance.
 */
object NullFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
