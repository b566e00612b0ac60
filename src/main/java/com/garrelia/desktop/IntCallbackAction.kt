/*
 * Wraps a callback and a fixed Int; invoking it calls callback(value).
 */
package com.garrelia.desktop

/** Lambda capturing value + callback. */
private class IntCallbackAction(
    private val callback: (Int) -> Unit,
    private val value: Int,
) : () -> Unit {
    override fun invoke() {
        callback(value)
    }
}
