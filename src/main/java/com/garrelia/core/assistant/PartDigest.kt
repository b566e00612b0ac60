package com.garrelia.core.assistant

import kotlinx.serialization.Serializable

/** Summary of one part of the book, with notes on the people in it. */
@Serializable
data class PartDigest(
    val summary: String,
    val people: List<PersonNote>,
)
