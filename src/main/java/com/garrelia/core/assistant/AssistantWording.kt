/*
 * Holds the five pieces of reader-facing text shown around the local model's answers and in its
 * settings section, and hands out one fixed set through current(). Callers take a whole set at
 * once, so the answer messages and the settings header and footer always come from the same
 * wording.
 */
package com.garrelia.core.assistant

/**
 * The words the reading helpers put around the models' answers and in their
 * settings.
 */
data class AssistantWording(
    val tooLong: String,
    val refused: String,
    val footer: String,
    val settingsHeader: String,
    val settingsFooter: String,
) {
    /**
     * current() builds nothing: every call returns the same stored instance. It can read
     * desktopWording, declared below it, because companion properties are set up when the
     * companion loads, before any call.
     */
    companion object {
        /** The wording in use. */
        fun current(): AssistantWording = desktopWording

        /**
         * The footer and settingsFooter tell the reader that only the book up to their place is
         * used and nothing leaves the computer. Keep these texts in step with how answers are
         * actually made.
         */
        private val desktopWording = AssistantWording(
            tooLong = "That was too long for the reading helpers’ model on this computer.",
            refused = "The reading helpers’ model would not write about this part of the book.",
            footer = "Written on this computer by the reading helpers’ model, from the book up to your place only: nothing further on, and nothing leaves the computer. It can be wrong.",
            settingsHeader = "Reading Helpers",
            settingsFooter = "Recap So Far, Who’s Who, Ask the Book and Explain, from the ✨ button in the reader and from words chosen there. A model kept on this computer works them out, from the book up to your place only. It is slow, so they are off until you turn them on.",
        )

        // Gemini Nano's wording.
        private val geminiWording = AssistantWording(
            tooLong = "That was too long for Gemini Nano on this device.",
            refused = "Gemini Nano would not write about this part of the book.",
            footer = "Written on this device by Gemini Nano, from the book up to your place only: nothing further on, and nothing leaves the device. It can be wrong.",
            settingsHeader = "Gemini Nano",
            settingsFooter = "Recap So Far, Who’s Who, Ask the Book and Explain, from the ✨ button in the reader and from words chosen there. Google’s model works them out on this device, from the book up to your place only. It is slow, so they are off until you turn them on.",
        )
    }
}
