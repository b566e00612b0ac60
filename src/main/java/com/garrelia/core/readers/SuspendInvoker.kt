/*
 * Holds a suspending block and runs it when called, returning its untyped result.
 */
package com.garrelia.core.readers

class SuspendInvoker(private val block: suspend () -> Any?) {
    suspend fun run(): Any? = block()
}
