/*
 * Pairs a title string with a url string in an immutable, serializable value.
 */
package com.garrelia.core.client

import kotlinx.serialization.Serializable

@Serializable
data class BookLink(val title: String, val url: String)
