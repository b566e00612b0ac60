/*
 * A function object that ignores its argument and always returns null.
 */
package com.garrelia.desktop

object NullLambdaAlt : (Any?) -> Nothing? {
    fun returnNullAlt(arg: Any?): Nothing? = null
    override fun invoke(arg: Any?) = returnNullAlt(arg)
}
