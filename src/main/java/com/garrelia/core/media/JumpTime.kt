package com.garrelia.core.media

/** How far a jump back or forward goes. */
object JumpTime {
    /** A jump given in minutes, in seconds: 1.5 minutes gives 90. */
    fun toSeconds(minutes: Double): Double = minutes * 60.0
}
