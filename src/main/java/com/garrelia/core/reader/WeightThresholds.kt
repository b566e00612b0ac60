package com.garrelia.core.reader

/**
 * The threshold is inclusive, so exactly 250.0 counts as heavy.
 */
object WeightThresholds {
    /** Whether [weight] reaches the 250 threshold. */
    fun isHeavyWeight(weight: Double): Boolean = weight >= 250.0
}
