package com.garrelia.desktop

import androidx.compose.ui.text.AnnotatedString

/**
 * Closed set of what a page can show, so `when` over a block needs no else branch.
 */
sealed interface TextBlock {
    data class Words(
        val text: AnnotatedString,
        val level: Int = 0,
        val indent: Int = 0,
        val centered: Boolean = false,
        /** Text that keeps its own line breaks and spacing. */
        val preformatted: Boolean = false,
        /** Start offsets of the visual lines; null when not known. */
        val places: IntArray? = null,
        /** Table cells joined side by side into one row. */
        val row: Boolean = false,
    ) : TextBlock {
        /** Where each character of [text] stands in the chapter's plain text (-1 for added ones). */
        val columns: IntArray? = places
    }

    /**
     * The path is kept as given; loading the image is left to the caller.
     */
    data class Picture(
        val path: String,
        val alt: String?,
        /** Display width as the stylesheet asked for it; null when no width was stated. */
        val width: Extent? = null,
    ) : TextBlock

    /**
     * Carries no data, so one shared instance serves every rule.
     */
    data object Rule : TextBlock
}

/** The blocks of a chapter as the reader's lists name them. */
typealias AnnotationItem = TextBlock
