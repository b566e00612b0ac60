package com.garrelia.desktop

private object NullResultFunction2 : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever the type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
