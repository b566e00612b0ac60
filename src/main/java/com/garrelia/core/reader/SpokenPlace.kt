/*
 * Immutable value pairing a chapter and optional path with an offset and length.
 */
package com.garrelia.core.reader

data class SpokenPlace(
    val chapter: Int,
    val path: String?,
    val offset: Int,
    val length: Int,
    val focus: Int? = null,
)
