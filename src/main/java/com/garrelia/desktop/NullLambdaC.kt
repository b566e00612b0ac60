/*
 * Ignores whatever it receives and returns null on each call.
 */
package com.garrelia.desktop

private data object NullLambdaC : (Any?) -> Any? {
    fun returnNull(ignored: Any?) = null
    override fun invoke(ignored: Any?) = returnNull(ignored)
}
