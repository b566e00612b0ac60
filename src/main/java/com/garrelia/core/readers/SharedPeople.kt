package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * An absent people field decodes as empty.
 */
@Serializable
internal data class SharedPeople(
    val people: List<SharedPerson> = emptyList(),
)
