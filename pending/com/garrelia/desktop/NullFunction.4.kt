package com.garrelia.desktop

// A mapper that ignores its argument and always returns null.
object NullFunction : (Any?) -> Nothing? {
    fun returnNull(any: Any?): Nothing? = null

    /**
     * Delegates to returnNull, so the argument is never read.
     */
    override fun invoke(any: Any?): Nothing? = returnNull(any)
}
