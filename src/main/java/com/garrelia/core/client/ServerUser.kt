/*
 * A serializable user record; only id is required and the other fields have defaults.
 */
package com.garrelia.core.client

import kotlinx.serialization.Serializable

@Serializable
data class ServerUser(
    val id: Int,
    val name: String = "",
    val email: String = "",
    val role: Int = 0,
)
