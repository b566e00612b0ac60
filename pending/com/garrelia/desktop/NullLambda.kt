package com.garrelia.desktop

/**
 * Takes any argument and always returns null, for callers that need a callback with no effect.
 */
object NullLambda : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
