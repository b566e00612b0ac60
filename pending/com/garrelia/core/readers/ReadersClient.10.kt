package com.garrelia.core.readers

import kotlinx.serialization.Serializable

class ReadersClient(
    private val baseUrl: String,
) {
    /**
     * A missing "who" field decodes as an empty map instead of failing.
     */
    @Serializable private data class Who(val who: Map<String, List<ReadersReader>> = emptyMap())

    @Serializable private data class Requests(val requests: List<ReadersClubRequest> = emptyList())

    /**
     * Has no defaults, so decoding fails if token or user is absent.
     */
    @Serializable
    private data class Session(val token: String, val user: ReadersUser)

}
