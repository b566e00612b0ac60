package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** Envelope holding ratings keyed by string. */
@Serializable
private data class Ratings(val ratings: Map<String, ReadersRating> = emptyMap())
