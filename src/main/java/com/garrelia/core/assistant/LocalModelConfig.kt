package com.garrelia.core.assistant

import kotlinx.serialization.Serializable

/**
 * Serializable settings of a local assistant model.
 */
@Serializable
data class LocalModelConfig(
    val name: String = "",
    val chat: String = "chatml",
    val preamble: String = "",
    val model: String = "model.onnx",
    val embed: String? = null,
    val stops: List<String> = listOf("<|im_end|>", "<|endoftext|>"),
    val context: Int = 4096,
    val languages: List<String> = listOf("en"),
    val chunk: Int = 64,
    val repetition: Double = 1.1,
    val prepack: Boolean = true,
    val head: Int? = null
)
