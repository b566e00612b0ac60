package com.garrelia.desktop

/**
 * Ignores its argument and always returns null, for callers that need a function.
 */
object NullFunction : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
