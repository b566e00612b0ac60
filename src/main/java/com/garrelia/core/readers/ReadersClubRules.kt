package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** Rules of a readers club. */
@Serializable
data class ReadersClubRules(
    val club: Int,
    val message: Int,
    val emoji: String,
)
