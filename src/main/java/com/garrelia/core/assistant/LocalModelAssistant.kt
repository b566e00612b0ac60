package com.garrelia.core.assistant

import com.garrelia.core.localization.Localizer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The reading helpers' model, run on this device from a helper directory.
 *
 * This class does not know which model it is running. That is decided by `helper.json` (see
 * [LocalModelConfig]) and the tokenizer in `tokenizer.json`; nothing here would change for a
 * second model. What assembles the prompt is kept out of this class, in [PromptFormatter].
 */
class LocalModelAssistant(
    directory: File,
    private val part: AssistantWording = AssistantWording.current(),
) : AssistantModel, AutoCloseable {

    /** The helper's settings; keys it does not know are ignored, and a missing or broken file gives the defaults. */
    private val config: LocalModelConfig =
        try {
            Json { ignoreUnknownKeys = true }
                .decodeFromString(
                    LocalModelConfig.serializer(),
                    File(directory, "helper.json").readText(),
                )
        } catch (e: Throwable) {
            LocalModelConfig()
        }

    private val tokenizer: Tokenizer = Tokenizer.load(File(directory, "tokenizer.json"))

    private val session: ModelSession = ModelSession(
        model = File(directory, config.model),
        embedder = config.embed?.let { File(directory, it) },
        prepack = config.prepack,
        split = config.head,
    )

    // Stop strings that map to a single token id; the others are dropped.
    private val stopTokenIds: Set<Int> =
        config.stops.mapNotNull { tokenizer.tokenIdOf(it) }.toSet()

    // One generation at a time.
    private val lock = Mutex()

    // Timings of the most recent reply.
    @Volatile
    private var lastStats: GenerationStats? = null

    data class GenerationStats(
        /** Tokens in the prompt. */
        private val promptTokens: Int,
        private val replyTokens: Int,

        /**
        * Time from the start of the request to the first reply token.
        */
        private val firstToken: Long,

        private val total: Long,

        /**
        * The section line the reply was continued with, if any.
        */
        private val ledOn: String?,

        /** Reply tokens of the first part, and how long after the start that part ended. */
        private val firstPartTokens: Int,
        private val firstPartEnd: Long,
    )

    override var modelName: String? = null
        private set

    override fun isSupported(name: String): Boolean =
        name in config.languages

    fun buildPrompt(system: String, user: String): String =
        PromptFormatter.buildPrompt(config.chat, system, user, config.preamble)

    override suspend fun generate(system: String, user: String, maxTokens: Int): String =
        generateResult(system, user, maxTokens).text

    /**
     * [generate], together with whether the reply used up its token budget.
     */
    override suspend fun generateResult(system: String, user: String, maxTokens: Int): AssistantReply {
        // Held across both passes, so concurrent callers suspend instead of interleaving on the
        // session.
        lock.withLock {
            val t0 = System.nanoTime()
            var firstTokenAt = 0L

            val markFirst: (Int) -> Unit = {
                if (firstTokenAt == 0L) firstTokenAt = System.nanoTime()
            }

            val prompt = tokenizer.encode(buildPrompt(system, user))

            // The prompt and the reply have to fit the context together.
            if (prompt.size + maxTokens > config.context) {
                // Thrown before the try, so it is not rewrapped as ModelError. For example, 4000
                // prompt tokens plus 200 exceed a context of 4096.
                throw AssistantException.Failed(Localizer.localize(part.tooLong))
            }

            try {
                val first = session.sample(
                    prompt,
                    maxTokens,
                    stopTokenIds,
                    chunk = config.chunk,
                    repetitionPenalty = config.repetition,
                    onToken = markFirst,
                )
                val firstText = tokenizer.decode(first)
                val after = System.nanoTime()

                // The last section line the reply should continue with, if the first part asks for one.
                val followUps = PromptFormatter.extractLastSection(
                    system, PromptFormatter.stripThinking(firstText)
                )

                // A reply cut off at its ceiling has no budget left for the line, and neither has
                // one where the line itself would not fit.
                val ledOn = followUps?.takeIf { first.size < maxTokens }
                val part = ledOn?.let { tokenizer.encode("\n\n$it\n") }
                // The line is wrapped in blank lines and a newline before encoding. If it leaves
                // no room for at least one more token, the first part is returned as is, so the
                // second pass below always gets a budget of one or more.
                if (ledOn == null || part == null || first.size + part.size >= maxTokens) {
                    recordStats(prompt, firstTokenAt, t0, first, after, first.size, null)
                    return AssistantReply(PromptFormatter.stripThinking(firstText), first.size >= maxTokens)
                }
                // For example, with maxTokens 256, a first part of 100 tokens and a line of 6, the
                // second part may use 150.
                val remaining = maxTokens - first.size - part.size
                // Continues from the prompt, the first part and the line, so the model sees its
                // own first reply. Only the first pass reports tokens, so the first-token time
                // comes from that pass.
                val second = session.sample(
                    prompt + first + part,
                    remaining,
                    stopTokenIds,
                    chunk = config.chunk,
                    repetitionPenalty = config.repetition,
                )

                recordStats(prompt, firstTokenAt, t0, first, after, first.size + second.size, ledOn)
                // The joined text is stripped again because the second part's decoded text has not
                // been stripped on its own.
                val text = PromptFormatter.stripThinking(
                    PromptFormatter.stripThinking(firstText).trimEnd() + "\n\n$ledOn\n" + tokenizer.decode(second)
                )
                // Whether the reply was cut off is judged on the second part against its own
                // budget.
                return AssistantReply(text, second.size >= remaining)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported as a model error.
                throw e
            } catch (e: Exception) {
                throw AssistantException.ModelError(
                    e.message ?: Localizer.localize("The reading helpers\u2019 model could not answer.")
                )
            }
        }
    }

    override fun close() = session.close()

    private fun recordStats(
        prompt: List<Int>,
        firstTokenAt: Long,
        t0: Long,
        firstPart: List<Int>,
        firstPartEnd: Long,
        total: Int,
        ledOn: String?,
    ) {
        // All times are nanoseconds since t0. The total is taken here, after decoding.
        lastStats = GenerationStats(prompt.size, total, firstTokenAt - t0, System.nanoTime() - t0, ledOn, firstPart.size, firstPartEnd - t0)
    }
}
