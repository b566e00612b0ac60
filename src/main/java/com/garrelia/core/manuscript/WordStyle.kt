/*
 * Bold and italic flags plus an optional font, all unset by default.
 */
package com.garrelia.core.manuscript

data class WordStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val font: String? = null,
)
