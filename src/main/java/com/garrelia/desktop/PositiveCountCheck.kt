/*
 * Reports whether a count is above zero; zero and negatives give false.
 */
package com.garrelia.desktop

internal class PositiveCountCheck {
    suspend fun runCheck(value: Int): Boolean {
        return value > 0
    }
}
