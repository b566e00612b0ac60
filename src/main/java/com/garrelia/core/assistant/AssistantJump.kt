package com.garrelia.core.assistant

/** A place in the book the assistant points at. */
data class AssistantJump(
    val chapter: Int,
    val path: String?,
    /** Where in the chapter [text] sits. */
    val offset: Int,
    /** The words to land on. */
    val text: String,
)
