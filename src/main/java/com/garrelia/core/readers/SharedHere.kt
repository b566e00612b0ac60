/*
 * Serializable record needing only user; omitted name, page and holding decode to their defaults.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class SharedHere(
    val user: Int,
    val name: String = "",
    val page: String? = null,
    val holding: Holding? = null
) {
    @Serializable
    data class Holding(
        val page: String,
        val id: String
    )
}
