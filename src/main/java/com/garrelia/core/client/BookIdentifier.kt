/*
 * Holds an identifier as a pair of type and value strings, serializable through
 * kotlinx.serialization.
 */
package com.garrelia.core.client

import kotlinx.serialization.Serializable

@Serializable
data class BookIdentifier(val type: String, val value: String)
