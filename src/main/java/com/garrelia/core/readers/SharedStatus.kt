package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** Status of a shared doc: the doc itself plus its people, which default to an empty list. */
@Serializable
internal data class SharedStatus(val doc: SharedDoc, val people: List<SharedPerson> = emptyList())
