/*
 * Serializable record of one day's three counts, each zero unless given.
 */
package com.garrelia.core.home

import kotlinx.serialization.Serializable

@Serializable
data class ActivityDay(
    val day: String,
    val app: Int = 0,
    val read: Int = 0,
    val admin: Int = 0,
)
