package com.garrelia.core.assistant

/**
 * The minimal surface the assistant needs from a language model.
 */
interface AssistantModel {

    val modelName: String?

    /**
     * The default generateResult calls this, so changing this also changes what generateResult
     * returns.
     */
    suspend fun generate(instructions: String, prompt: String, maxTokens: Int): String

    fun isSupported(name: String): Boolean

    /**
     * Like [generate], but wraps the answer in an [AssistantReply].
     */
    suspend fun generateResult(instructions: String, prompt: String, maxTokens: Int): AssistantReply =
        AssistantReply(generate(instructions, prompt, maxTokens))
}
