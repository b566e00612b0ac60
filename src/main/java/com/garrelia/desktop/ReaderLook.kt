/*
 * Holds serializable reader display settings; fields missing from decoded input take the defaults
 * shown.
 */
package com.garrelia.desktop

import kotlinx.serialization.Serializable

@Serializable
data class ReaderLook(
    val fontSize: Int = 19,
    val serif: Boolean = true,
    val theme: ReaderTheme = ReaderTheme.light,
    val lineSpacing: Float = 1.45f,
)
