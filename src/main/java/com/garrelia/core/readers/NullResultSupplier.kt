/*
 * Singleton function object whose every invocation returns null, typed as nullable Void.
 */
package com.garrelia.core.readers

internal object NullResultSupplier : () -> Void? {

    fun getNullResult(): Void? = null

    override fun invoke(): Void? = getNullResult()
}
