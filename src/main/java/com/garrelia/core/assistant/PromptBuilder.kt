package com.garrelia.core.assistant

import java.util.Locale

/**
 * Builds the prompts the assistant sends to a model, each as instructions and content
 * kept apart.
 *
 * Prompts are written in English; [localizePrompt] asks the model to write in the
 * reader's language.
 */
object PromptBuilder {

    /**
     * Two fields, to match the instructions and prompt arguments of AssistantModel.generate.
     */
    data class Prompt(val instructions: String, val prompt: String)

    /** A language's name in English, or [tag] itself when it has none. */
    fun englishLanguageName(tag: String): String =
        Locale.forLanguageTag(tag).getDisplayLanguage(Locale.ENGLISH).ifEmpty { tag }

    /**
     * Adds a line telling the model to write all of its answer in [language].
     */
    fun localizePrompt(prompt: Prompt, language: String): Prompt = Prompt(
        instructions = "${prompt.instructions}\nWrite all of it in $language, not in any other language.",
        prompt = "${prompt.prompt}\n\n(Write all of it in $language.)",
    )

    /** Notes for one slice of text: a summary, and the people seen in it. */
    fun buildNotesPrompt(text: String, excerpt: String?, title: String, language: String): Prompt {
        val instructions = buildString {
            append("You take notes on a part of the book \u201c").append(title)
            // The reply is asked for under fixed SUMMARY: and PEOPLE: headings, one person per
            // line.
            append("\u201d for its reader. Use only what this part says. Write in ").append(language).append(", in exactly this form:\n")
            append("SUMMARY:\nthree to five sentences on what happens in this part\n")
            append("PEOPLE:\none line for each person in this part, as \u201cName: who they are, as this part shows\u201d")
        }
        // Without an excerpt the body is the text alone; with one, a From line quoting the excerpt
        // comes first.
        val body = if (excerpt != null) "From \u201c$excerpt\u201d:\n\n$text" else text
        return Prompt(instructions, body)
    }

    /**
     * Consecutive slice notes, combined into one shorter note.
     */
    fun buildSummaryPrompt(summaries: List<String>, title: String, language: String): Prompt {
        val instructions = "You combine notes on parts of the book \u201c" + "$title\u201d that follow one another into one summary of four to six sentences, in order. Use only the notes. Write in $language."
        // Notes are split by blank lines and kept in the order given.
        return Prompt(instructions, summaries.joinToString("\n\n"))
    }

    /**
     * A recap of the story so far, for a reader who has paused and come back.
     *
     * [earlier] notes are listed first, when there are any; [latest] follow them.
     */
    fun buildRecapPrompt(title: String, earlier: List<String>, latest: List<String>, language: String): Prompt {
        val instructions = "You help a reader coming back to the book \u201c" + "$title\u201d. Write a short recap of the story so far from the notes given: the main events in order, and where the story has now got to. Use only the notes; never guess what happens next. Write in $language."
        val body = buildString {
            // The Earlier heading is left out when there are no earlier notes, but Most recently
            // is always written, even for an empty list.
            if (earlier.isNotEmpty()) append("Earlier:\n").append(earlier.joinToString("\n")).append("\n\n")
            append("Most recently:\n").append(latest.joinToString("\n"))
        }
        return Prompt(instructions, body)
    }

    /** An answer to one reader's question, from passages of text. */
    fun buildAnswerPrompt(question: String, bookTitle: String, passages: List<String>, storySoFar: String?, language: String): Prompt {
        val instructions = "You answer a reader's question about the book \u201c" + "$bookTitle\u201d from the passages given, all from what they have read so far. If the passages do not tell, say so. Never reveal or guess what happens later. Be brief. Write in $language."
        val body = buildString {
            // A null or empty story so far adds nothing, so the body starts at Passages.
            if (!storySoFar.isNullOrEmpty()) append("The story so far: ").append(storySoFar).append("\n\n")
            // Passages are numbered from 1 in list order: ["a", "b"] gives "[1] a", a blank line,
            // then "[2] b".
            append("Passages:\n").append(passages.withIndex().joinToString("\n\n") { (i, p) -> "[${i + 1}] $p" })
            append("\n\nQuestion: ").append(question)
        }
        return Prompt(instructions, body)
    }

    /** The meaning of selected text, in the passage it came from. */
    fun buildExplainPrompt(selected: String, context: String, title: String, language: String): Prompt {
        val instructions = "You explain to a reader of the book \u201c" + "$title\u201d what the selected words mean: their sense here, any reference, and any unusual word or idiom. Be brief and clear. Never reveal what happens later. Write in $language."
        val body = buildString {
            // With empty context the body holds only the selection; otherwise an ellipsis is put
            // before the context.
            if (context.isNotEmpty()) append("Just before them:\n\u2026").append(context).append("\n\n")
            append("Selected:\n").append(selected)
        }
        return Prompt(instructions, body)
    }
}
