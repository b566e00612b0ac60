package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** Envelope holding ratings keyed by string. */
@Serializable
internal data class Ratings(val ratings: Map<String, ReadersRating> = emptyMap())
