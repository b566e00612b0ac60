package com.garrelia.desktop

/**
 * Ignores its argument and always returns null, fitting any (Any?) -> Any? slot.
 */
object NullFunction : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
