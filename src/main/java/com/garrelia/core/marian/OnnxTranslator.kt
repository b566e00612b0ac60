package com.garrelia.core.marian

import com.garrelia.core.voices.OnnxSession
import com.garrelia.core.voices.TensorData
import java.io.File
import java.text.BreakIterator
import java.util.Locale
import kotlin.math.abs

/**
 * One-way ONNX translator: loads `encoder.onnx` + `decoder.onnx` + the
 * tokenizer from [modelDir].
 *
 * Memory strategy: the encoder output (cross-attention keys/values) is
 * computed ONCE per source chunk and reused by every decoder step, so only
 * the self-attention cache grows during generation. Self cache tensors are
 * `[1, heads, length, headSize]` (batch size is fixed at 1).
 */
class OnnxTranslator(
    private val modelDir: File,
    threads: Int = 2,
) : AutoCloseable {
    private val config = MarianSettings.fromFile(File(modelDir, "translator.json"))
    private val tokenizer = MarianTokenizer.fromFile(modelDir, config)

    private val encoder = OnnxSession(File(modelDir, "encoder.onnx").path, threads)
    /**
     * If the decoder fails to load, the constructor throws and close() is never reached, so the
     * already-open encoder must be released here.
     */
    private val decoder = try {
        OnnxSession(File(modelDir, "decoder.onnx").path, threads)
    } catch (t: Throwable) {
        encoder.close()
        throw t
    }

    private val crossKeys = (0 until config.layers).flatMap {
        listOf("cross_key_$it", "cross_value_$it")
    }
    private val selfKeys = (0 until config.layers).flatMap {
        listOf("self_key_$it", "self_value_$it")
    }
    /**
     * "logits" comes first, and each "new_" name matches a self-cache input, so step outputs can
     * be fed straight back as the next step's cache.
     */
    private val decoderOutputs = listOf("logits") + selfKeys.map { "new_$it" }

    override fun close() {
        encoder.close()
        decoder.close()
    }

    /**
     * Translate one plain-text paragraph. Lines are translated separately and
     * joined with newlines; each sentence is tokenized with the optional
     * [context] prefix.
     */
    fun translate(
        text: String,
        context: String?,
        lang: String?,
        isCancelled: () -> Boolean,
    ): String {
        val targetLang = config.pair.substringAfter('-')
        // Target languages starting with "zh", plus ja and th, join sentences and chunks with no
        // space.
        val separator = if (targetLang.startsWith("zh") || targetLang in noSpaceLangs) "" else " "

        // A blank line yields no sentences and becomes an empty string, so the output keeps the
        // same number of lines.
        return text.split('\n').joinToString("\n") { line ->
            splitSentences(line, lang).joinToString(separator) { sentence ->
                tokenizeChunks(sentence, context).joinToString(separator) { chunk ->
                    if (isCancelled()) "" else tokenizer.decode(generate(chunk, isCancelled))
                }
            }
        }
    }

    fun tokenizeChunks(sentence: String, context: String?): List<List<Int>> {
        fun tok(s: String) = tokenizer.encode(if (context != null) "$context $s" else s)
        val ids = tok(sentence)
        // The count includes the context prefix, so every chunk fits within 64 tokens together
        // with its context.
        if (ids.size <= 64) return listOf(ids)
        // Over 64 tokens: split the sentence and tokenize each part separately.
        return splitRecursive(sentence, { tok(it).size }).map { tok(it) }
    }

    fun generate(tokens: List<Int>, isCancelled: () -> Boolean): List<Int> {
        // Truncate over-long sources to the model's position limit, keeping
        // the end token.
        val input = if (tokens.size > config.maxPositions) {
            // For example, with maxPositions 512 and 600 tokens, this keeps 511 tokens and then
            // appends the end token, for 512 in total.
            tokens.take(config.maxPositions - 1) + config.end
        } else {
            tokens
        }

        // Encoder pass — cross-attention cache, computed once.
        val hidden = encoder.run(
            mapOf(
                "input_ids" to TensorData(
                    longs = input.map(Int::toLong).toLongArray(),
                    shape = longArrayOf(1, input.size.toLong()),
                ),
            ),
            crossKeys,
        )

        // Empty self-attention cache for the first step.
        var selfCache: Map<String, TensorData> = selfKeys.associateWith {
            // The length dimension is 0, so the first step sees an empty history.
            TensorData(floatArrayOf(), longArrayOf(1, config.heads.toLong(), 0, config.headSize.toLong()))
        }

        val generated = ArrayList<Int>()
        var nextToken = config.decoderStart
        // For example, 20 input tokens give min(512, 70) = 70 steps, further capped by
        // maxPositions.
        val maxLength = minOf(estimateMaxLength(input.size), config.maxPositions)

        for (step in 0 until maxLength) {
            // On cancellation, the tokens generated so far are returned.
            if (isCancelled()) return generated

            val inputs = linkedMapOf<String, TensorData>()
            inputs["input_ids"] = TensorData(
                longs = longArrayOf(nextToken.toLong()),
                shape = longArrayOf(1, 1),
            )
            crossKeys.forEach { inputs[it] = hidden.getValue(it) }
            inputs += selfCache

            val outputs = decoder.run(inputs, decoderOutputs)
            val logits = outputs.getValue("logits").floatsOrEmpty()

            // Argmax with the pad token suppressed.
            var bestId = -1
            var bestLogit = Float.NEGATIVE_INFINITY
            for (id in logits.indices) {
                // The bestId == -1 test makes the first non-pad id win even when every logit is
                // negative infinity.
                if (id != config.pad && (bestId == -1 || logits[id] > bestLogit)) {
                    bestLogit = logits[id]
                    bestId = id
                }
            }
            nextToken = bestId

            // The end token is never added to the output, and the cache is not advanced after it.
            if (nextToken == config.end) break
            generated.add(nextToken)
            selfCache = selfKeys.associateWith { outputs.getValue("new_$it") }
        }
        return generated
    }

    companion object {
        /** Languages that don't use spaces between sentences. */
        private val noSpaceLangs = setOf("ja", "th")

        /**
         * Recursively split [sentence] until each chunk is at most [maxTokens] tokens.
         *
         * Splits at punctuation marks if possible, spaces as a fallback.
         */
        fun splitRecursive(
            sentence: String,
            tokenCount: (String) -> Int,
            maxTokens: Int = 64,
        ): List<String> {
            // A string under 2 characters cannot be split, which ends the recursion.
            if (sentence.length < 2 || tokenCount(sentence) <= maxTokens) return listOf(sentence)

            val mid = sentence.length / 2
            val splitPoint = findSplitPoint(sentence, mid) { isClauseBreak(sentence, it) }
                ?: findSplitPoint(sentence, mid) { isSpaceBefore(sentence, it) }
                ?: mid
            // This keeps a surrogate pair together by moving the split in front of its high half.
            val adjusted = if (splitPoint < sentence.length &&
                sentence[splitPoint].isLowSurrogate() &&
                splitPoint > 1
            ) splitPoint - 1 else splitPoint

            val first = sentence.substring(0, adjusted)
            val second = sentence.substring(adjusted)
            // A split that leaves one side blank would recurse forever, so the sentence is
            // returned whole, even though it may still exceed maxTokens.
            if (first.isBlank() || second.isBlank()) return listOf(sentence)

            return splitRecursive(first.trimEnd(), tokenCount, maxTokens) +
                splitRecursive(second.trimStart(), tokenCount, maxTokens)
        }

        /** Sentence segmentation with [BreakIterator]. */
        fun splitSentences(text: String, lang: String?): List<String> {
            if (text.isBlank()) return emptyList()
            val locale = lang?.let(Locale::forLanguageTag) ?: Locale.ROOT
            val iterator = BreakIterator.getSentenceInstance(locale).apply { setText(text) }

            val sentences = ArrayList<String>()
            var start = iterator.first()
            var end = iterator.next()
            while (end != BreakIterator.DONE) {
                text.substring(start, end).trim().takeIf { it.isNotEmpty() }?.let(sentences::add)
                start = end
                end = iterator.next()
            }
            return sentences
        }

        /** `min(512, 3*length + 10)` — output-length estimate. */
        fun estimateMaxLength(inputTokens: Int): Int = minOf(512, 3 * inputTokens + 10)

        /**
         * Indices start at 1, so text[index - 1] is always valid. On equal distance, the lower
         * index wins.
         */
        private fun findSplitPoint(text: String, target: Int, predicate: (Int) -> Boolean): Int? =
            (1 until text.length).filter(predicate).minByOrNull { abs(it - target) }

        /**
         * The split falls after the mark, so the punctuation stays with the first half.
         */
        private fun isClauseBreak(text: String, index: Int) =
            text[index - 1] in ",;:，；：、"

        private fun isSpaceBefore(text: String, index: Int) = text[index - 1].isWhitespace()
    }
}
