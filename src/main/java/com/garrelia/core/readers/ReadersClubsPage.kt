package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** The clubs the reader belongs to, with the rules of the club that runs the daily quiz, if any. */
@Serializable
data class ReadersClubsPage(
    val clubs: List<ReadersClub> = emptyList(),
    val rules: ReadersClubRules? = null,
)
