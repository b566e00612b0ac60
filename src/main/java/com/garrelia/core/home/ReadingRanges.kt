package com.garrelia.core.home

/**
 * The allowed ranges for the reading numbers the settings page lets a user
 * set by hand.
 */
object ReadingRanges {
    /**
     * Both ends are inclusive, so 1 and 600 are allowed.
     */
    val speedRange = 1..600

    val paceRange = 1..500
}
