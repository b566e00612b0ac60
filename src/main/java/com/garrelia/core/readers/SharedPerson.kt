/*
 * Serializable person entry; an omitted role decodes as "view" and an omitted page as null.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class SharedPerson(
    val person: ReadersPerson,
    val role: String = "view",
    val page: String? = null,
)
