package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** A readers club request; [status] is "pending" unless the server says otherwise. */
@Serializable
data class ReadersClubRequest(
    val id: Int,
    val name: String = "",
    val about: String? = null,
    val open: Boolean? = null,
    val status: String = "pending",
    val at: String? = null,
) {
    /**
     * Exact, case-sensitive match; a missing status defaults to "pending", so it counts.
     */
    val isPending: Boolean get() = status == "pending"
}
