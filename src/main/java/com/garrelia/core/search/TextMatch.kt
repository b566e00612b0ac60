package com.garrelia.core.search

import com.garrelia.core.reader.TextRange

// One passage hit in a book, with its position and highlighted ranges.
data class TextMatch(
    val key: String = "",
    val library: String = "",
    val title: String = "",
    val author: String = "",
    val format: String = "",
    val chapter: Int,
    val path: String?,
    val heading: String?,
    val offset: Int,
    val matched: String,
    val snippet: String = "",
    val highlights: List<TextRange> = emptyList(),
) {
    // "<key>|<chapter>|<offset>"
    fun buildLocator(): String = "$key|$chapter|$offset"

}
