package com.garrelia.core.assistant

import java.time.LocalDate

/**
 * Turns a chat template plus one passage of book text into the exact string a local model wants.
 *
 * Whitespace is literal and matters: the model only completes what it is shown, so the prompt must
 * end with the assistant header intact. "Hello\n" and "Hello" are different prompts.
 */
object PromptFormatter {

    /** The chat formats [buildPrompt] understands. */
    private val templateNames: List<String> = listOf(
        "chatml", "chatml-nothink", "llama3", "gemma", "gemma4", "phi", "mistral",
    )

    fun buildPrompt(
        format: String,
        content: String,
        instructions: String,
        dateTemplate: String = "",
        date: LocalDate = LocalDate.now(),
    ): String {
        // An empty dateTemplate adds no date line. Otherwise "{date}" becomes the ISO form of
        // date, yyyy-mm-dd, and a blank line separates it from the content.
        val systemText = if (dateTemplate.isEmpty()) content
        else dateTemplate.replace("{date}", date.toString()) + "\n\n" + content
        val user = instructions + "\n\n" + content
        // Every branch ends with the assistant or model header so that generation starts there. An
        // unknown format throws rather than falling back.
        return when (format) {
            "chatml" ->
                "<|im_start|>system\n$systemText<|im_end|>\n<|im_start|>user\n$user<|im_end|>\n<|im_start|>assistant\n"
            // The empty block closes reasoning before the first token, so the model goes straight
            // to the answer.
            "chatml-nothink" -> buildPrompt("chatml", content, instructions, dateTemplate, date) +
                "<think>\n\n</think>\n\n"
            "llama3" ->
                "<|begin_of_text|><|start_header_id|>system<|end_header_id|>\n\n$systemText<|eot_id|>" +
                    "<|start_header_id|>user<|end_header_id|>\n\n$user<|eot_id|>" +
                    "<|start_header_id|>assistant<|end_header_id|>\n\n"
            "gemma4" -> // Gemma 4 turn markers
                "<bos><|turn>system\n$systemText<turn|>\n<|turn>user\n$user<turn|>\n<|turn>model\n"
            "gemma" -> // no system role here; the system text rides in the user turn
                "<bos><start_of_turn>user\n$systemText\n\n$user<end_of_turn>\n<start_of_turn>model\n"
            "phi" ->
                "<|system|>$systemText<|end|><|user|>$user<|end|><|assistant|>"
            "mistral" ->
                "<s>[SYSTEM_PROMPT]$systemText[/SYSTEM_PROMPT][INST]$user[/INST]"
            else -> throw IllegalArgumentException("No chat format called “$format”.")
        }
    }

    /**
     * Drops reasoning blocks. Anything inside `<think>…</think>` is the model working, not
     * answering. An unclosed block is dropped together with everything after it.
     */
    fun stripThinking(text: String): String {
        var result = text
        // The `<think>` blocks are removed before the channel blocks, and each marker pair is
        // cleared before the next pair is scanned.
        for ((open, close) in listOf("<think>" to "</think>", "<|channel>" to "<channel|>")) {
            while (true) {
                val start = result.indexOf(open)
                if (start < 0) break
                // The close marker is searched for only after start, so a stray close marker
                // earlier in the text never pairs with a later open.
                val end = result.indexOf(close, start)
                result = if (end < 0) result.substring(0, start)
                else result.substring(0, start) + result.substring(end + close.length)
            }
        }
        // Trimming removes the whitespace left where blocks were cut out.
        return result.trim()
    }

    /**
     * Collects the header lines of [text] (such as `TITLE:`) and returns the header that follows
     * the last one named by a line of [headingText]; when none is named, the second header.
     * Returns `null` when there are fewer than two headers.
     */
    fun extractLastSection(text: String, headingText: String): String? {
        // A header must fill the whole trimmed line. "TITLE:" matches, while "Title:" and "TITLE:
        // x" do not.
        val lines = text.lines().map { it.trim() }.filter { it.matches(PromptFormatter.headerPattern) }
        if (lines.size < 2) return null
        // Markdown marks are stripped first, so "## **Summary**" becomes "summary".
        val targets = headingText.lines()
            .map { it.replace("**", "").replace("#", "").trim().lowercase() }
        val sectionIndex =
            lines.indices.lastOrNull { index -> lines[index].hasHeaderPrefix(targets) } ?: 0
        // This is null when the last named header is the final one.
        return lines.getOrNull(sectionIndex + 1)
    }

    private val headerPattern = Regex("[A-Z][A-Z ]*:")

    private fun String.hasHeaderPrefix(lines: List<String>): Boolean {
        // "SUMMARY:" gives "summary". That matches "summary" or "summary: …" but not "summaryx".
        val prefix = dropLast(1).lowercase()
        return lines.any { it.startsWith(prefix) && (it.length == prefix.length || it[prefix.length] == ':') }
    }
}
