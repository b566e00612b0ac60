package com.garrelia.core.search

// A passage of a book's text, with its chapter, offset and break positions.
data class TextPassage(
    val chapter: Int,
    val path: String?,
    val heading: String?,
    val offset: Int,
    val text: String,
    val breaks: List<Int>,
)
