/*
 * Serializable value of an address, library and username, with an empty companion object.
 */
package com.garrelia.core.search

import kotlinx.serialization.Serializable

@Serializable
data class RecollSettings(
    val address: String,
    val library: String,
    val username: String,
) {
    companion object
}
