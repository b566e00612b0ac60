/*
 * Records a shelf's numeric id, its name and a holdsBook flag as a serializable value.
 */
package com.garrelia.core.client

import kotlinx.serialization.Serializable

@Serializable
data class BookShelf(val id: Int, val name: String, val holdsBook: Boolean)
