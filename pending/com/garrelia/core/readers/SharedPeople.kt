package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; an absent people field decodes as empty.
 */
@Serializable
private data class SharedPeople(
    val people: List<SharedPerson> = emptyList(),
)
