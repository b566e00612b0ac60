package com.garrelia.desktop

/** Returns null for any argument. */
object NullReturnFunction : (Any?) -> Any? {
    /**
     * A single shared instance; the argument is never read.
     */
    override fun invoke(value: Any?): Any? = null
}
