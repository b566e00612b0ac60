/*
 * Serializable pair of a person's name and a note about them.
 */
package com.garrelia.core.assistant

import kotlinx.serialization.Serializable

@Serializable
data class PersonNote(
    val name: String,
    val about: String,
)
