/*
 * Function object that ignores its argument and always returns null.
 */
package com.garrelia.desktop

object NullFunction : (Any?) -> Nothing? {

    fun returnNull(value: Any?): Nothing? = null

    fun mapToNull(item: Any?): Nothing? = null

    override fun invoke(value: Any?): Nothing? = returnNull(value)
}
