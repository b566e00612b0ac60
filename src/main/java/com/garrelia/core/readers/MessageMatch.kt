package com.garrelia.core.readers

import com.garrelia.core.reader.TextRange

/**
 * ``MessageMatch`` is one place a search found its words: the conversation,
 * the message, and the snippet shown for the row.
 *
 * - Parameters:
 *  - chat: the conversation the message arrived in.
 *  - message: the message that holds the words.
 *  - snippet: the part of the message shown for the row.
 *  - highlights: the ranges in the snippet to mark.
 */
data class MessageMatch(
    val chat: MessageTarget,
    val message: ReadersMessage,
    val snippet: String,
    val highlights: List<TextRange>,
)
