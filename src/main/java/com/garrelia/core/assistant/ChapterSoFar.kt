package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/**
 * The text of a [chapter] up to [upTo], with the [breaks] found in it and the [unsaid] ranges.
 */
data class ChapterSoFar(
    val chapter: Int,
    val text: String,
    val breaks: List<Int>,
    val upTo: Int,
    val unsaid: List<TextRange>,
)
