/*
 * Serves as a shared function object that ignores its argument and always returns null.
 */
package com.garrelia.desktop

object NullLambda : (Any?) -> Nothing? {
    fun returnNull(arg: Any?): Nothing? = null
    override fun invoke(arg: Any?) = returnNull(arg)
}
