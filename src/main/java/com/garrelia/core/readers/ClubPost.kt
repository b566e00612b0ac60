/*
 * Models a reader-club post for kotlinx.serialization, where every field except id has a default,
 * so JSON lacking those keys still decodes.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ClubPost(
    val id: Int,
    val chapter: Int = 0,
    val text: String = "",
    val note: NoteRef? = null,
    val createdAt: String? = null,
    val author: ReadersPerson? = null,
    val hidden: Boolean? = null,
    val spoiler: Boolean? = null,
    val reactions: List<Reaction>? = null,
) {
    /**
     * A null reactions list is treated as empty and gives 0, so reactions with counts 2 and 3
     * total 5.
     */
    fun totalReactions(): Int = (reactions ?: emptyList()).sumOf { it.count }

    @Serializable
    data class NoteRef(val id: String, val author: Int)

    @Serializable
    data class Reaction(val emoji: String, val count: Int = 0, val mine: Boolean = false)
}
