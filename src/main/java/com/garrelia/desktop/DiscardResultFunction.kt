/*
 * A single shared function object that ignores its argument and always returns null.
 */
package com.garrelia.desktop

object DiscardResultFunction : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? = null
}
