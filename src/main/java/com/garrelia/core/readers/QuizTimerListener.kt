/*
 * Receives a quiz timer's periodic time updates and minutes-left notices.
 */
package com.garrelia.core.readers

interface QuizTimerListener {
    fun onTimeUpdate(minutes: Int, millisLeft: Long)
    fun onMinutesLeft(minutes: Int)
}
