package com.garrelia.desktop

/** Lambda that ignores its argument and returns null. */
internal object NullTransform : (Any?) -> Nothing? {
    /**
     * Stateless singleton; every call returns null whatever argument it is given.
     */
    override fun invoke(value: Any?): Nothing? = null
}
