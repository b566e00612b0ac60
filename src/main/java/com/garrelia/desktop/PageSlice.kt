package com.garrelia.desktop

/** One slice of page text: a block and its line range. */
data class PageSlice(
    val block: Int,
    val firstLine: Int,
    val lastLine: Int,
    val top: Float,
    val height: Float,
    /** The slice's first-line top. */
    val lineTop: Float = 0f,
    /** The slice's width. */
    val width: Float = 0f,
) {
    /**
     * A negative firstLine marks a slice that holds no first line.
     */
    val hasFirstLine: Boolean get() = firstLine >= 0
}
