package com.garrelia.desktop

/**
 * Ignores its argument and always returns null, so one shared instance is enough.
 */
private object NullFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
