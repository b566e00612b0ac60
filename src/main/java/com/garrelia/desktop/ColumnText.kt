package com.garrelia.desktop

import androidx.compose.ui.text.AnnotatedString
import com.garrelia.core.siri.DeepLinkParser
import com.garrelia.core.siri.SpokenCommand

/**
 * Where the chapter's plain text stands in a block of words: a plain-text range mapped into the
 * block, words around an offset, and the book a link in the block points at.
 */
object ColumnText {
    /**
     * The block-local characters that show the plain-text range [start] until [end], or null when
     * none of them lies in [block].
     */
    fun flowMarkToText(block: TextBlock.Words, start: Int, end: Int): IntRange? =
        HtmlTextParser.sourceIndexRange(block, start, end)

    /** The range [from] until [to] of [text], trimmed of spaces and widened to whole words. */
    fun wordsAround(text: String, from: Int, to: Int): IntRange =
        HtmlTextParser.trimToWordRange(text, from, to)

    /** The id of the book a link at [index] opens (an app link to read a book), or null. */
    fun bookIdAt(text: AnnotatedString, index: Int): String? {
        val href = HtmlTextParser.hrefAt(text, index) ?: return null
        return (DeepLinkParser.parse(href) as? SpokenCommand.Read)?.listID
    }
}
