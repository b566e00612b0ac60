package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * How a Readers message is presented, taken from its `kind` field and falling back to plain text.
 */
object MessageKinds {
    /**
     * Any kind not in this set, or a missing one, is shown as plain text.
     */
    private val knownKinds = setOf("text", "photo", "file", "voice", "book", "bookfile", "poll", "loan")

    /** Which rendering a [message] gets — its `kind`, or `"text"` when it carries no recognised one. */
    fun kindOf(message: ReadersMessage): String =
        message.kind?.takeIf { it in knownKinds } ?: "text"

    /**
     * A one-line description of [message]: a localized label for hidden, recalled and non-text messages, else its
     * text.
     */
    fun describeMessage(message: ReadersMessage): String? {
        // Hidden is checked before recalled, so a message that is both is described as hidden.
        if (message.hidden == true) return Localizer.localize("Hidden by an admin")
        if (message.recalled == true) return Localizer.localize("Recalled a message")
        return when (kindOf(message)) {
            "book", "bookfile" -> Localizer.localize("Book: %1\$@", message.attachment?.book?.title.orEmpty())
            "file" -> Localizer.localize("File: %1\$@", message.attachment?.name.orEmpty())
            "poll" -> Localizer.localize("Poll: %1\$@", message.text)
            "photo" -> Localizer.localize("Photo")
            "voice" -> Localizer.localize("Voice message")
            else -> message.text
        }
    }
}
