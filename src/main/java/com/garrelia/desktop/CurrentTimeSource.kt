/*
 * Supplies the current wall-clock time in epoch milliseconds as a callable function.
 */
package com.garrelia.desktop

object CurrentTimeSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
