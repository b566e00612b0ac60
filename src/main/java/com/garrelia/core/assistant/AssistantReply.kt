package com.garrelia.core.assistant

/** The helpers' answer, and whether it was cut short. */
data class AssistantReply(
    val text: String,
    val cut: Boolean = false,
)
