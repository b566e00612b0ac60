package com.garrelia.core.assistant

/** A character with a short description, the first chapter it appears in and its mention count. */
data class WhoIsWho(
    val name: String,
    val role: String,
    val firstChapter: Int,
    val chapterMentions: Int,
)
