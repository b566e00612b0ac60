package com.garrelia.core.readers

/** A time reward: a number of minutes and a number of days. */
data class TimeReward(val minutes: Int, val days: Double)
