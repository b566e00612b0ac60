/*
 * Models a poll as a kotlinx.serialization data class, with its question, options, closing state
 * and voter count.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so decoding accepts input that omits them and fills in
 * the default.
 */
@Serializable
data class ReadersPoll(
    val id: Int,
    val club: Int = 0,
    val message: Int? = null,
    val question: String = "",
    val options: List<Option> = emptyList(),
    val multiple: Boolean = false,
    val closesAt: String? = null,
    val closed: Boolean = false,
    val voters: Int = 0,
    val mine: List<Int> = emptyList(),
    val canClose: Boolean = false,
) {
    @Serializable
    data class Option(val text: String = "", val votes: Int? = null)
}
