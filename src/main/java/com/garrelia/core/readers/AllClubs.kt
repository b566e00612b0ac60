package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** Wrapper for a list of clubs. */
@Serializable
internal data class AllClubs(val clubs: List<ReadersClub> = emptyList())
