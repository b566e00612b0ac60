package com.garrelia.core.reader

/**
 * A unit of text that will be spoken. [offset] is the piece's start position; [end] is the
 * offset plus the length of [text].
 */
data class SpokenPiece(
    val offset: Int,
    val text: String,
    val opensSentence: Boolean = true,
    val language: String? = null,
    /** True when this piece starts a declared paragraph (its first unit). */
    val opensParagraph: Boolean = false,
    val readings: List<TextRange> = emptyList(),
) {
    /**
     * Measured on text with readings included, not on displayText.
     */
    val length: Int get() = text.length
    val end: Int get() = offset + length

    /**
     * Can be shorter than text. Use mapOffset to turn a position here into an offset in text.
     */
    val displayText: String
        get() = TextSegmenter.removeRanges(text, readings)

    /** Maps [displayOffset] through [readings] to an offset in [text]. */
    fun mapOffset(displayOffset: Int): Int =
        TextSegmenter.adjustOffset(displayOffset, readings, length)
}
