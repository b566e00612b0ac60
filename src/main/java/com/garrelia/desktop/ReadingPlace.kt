/*
 * Serializable reading position in which every field has a default, so an absent key decodes to
 * zero, null or false.
 */
package com.garrelia.desktop

import kotlinx.serialization.Serializable

@Serializable
data class ReadingPlace(
    val chapter: Int = 0,
    val item: Int = 0,
    val fraction: Double = 0.0,
    val at: Long = 0L,
    val scroll: Double = 0.0,
    val format: String? = null,
    val untouched: Boolean = false,
)
