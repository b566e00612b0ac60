/*
 * Serializable pairing of a club with one book, with the club's identity held in the nested Club
 * type.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

// ----------------------------------------------------------------------------
// Book Club
// ----------------------------------------------------------------------------

@Serializable
data class ClubBookEntry(
    val club: Club,
    val book: ClubBook,
) {
    /**
     * Decoding needs only id; a missing name key takes the default.
     */
    @Serializable
    data class Club(
        val id: Int,
        val name: String = "",
    )
}
