package com.garrelia.desktop

import com.garrelia.core.assistant.FoundPassage

/** One exchange, the question, the answer, and the passages that were read. */
internal data class AssistantExchange(
    val question: String,
    val answer: String? = null,
    val sources: List<FoundPassage> = emptyList(),
    val failure: String? = null,
)
