package com.garrelia.desktop

/** A stretch of selected text and where it starts and ends. */
internal data class EngineSelection(
    val text: String,
    val start: Int,
    val end: Int,
)
