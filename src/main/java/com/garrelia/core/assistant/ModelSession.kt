package com.garrelia.core.assistant

import ai.onnxruntime.NodeInfo
import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.LongBuffer

/**
 * A causal language model exported to ONNX and run with ONNX Runtime.
 *
 * The model reads `input_ids` (or, with an [embedder] model, the `inputs_embeds` that model makes
 * from the ids) and, where it declares them, `attention_mask`, `position_ids`, a
 * `logits_to_keep` count (given [split], else 1) and `past_key_values.*` caches; it gives `logits`
 * and the grown caches as `present.*`. The prompt is fed a chunk of tokens at a time, then one
 * token per step. A model without caches is run over the whole sequence at every step.
 * [prepack] off turns ONNX Runtime's weight prepacking off, which saves memory.
 */
class ModelSession(
    model: File,
    embedder: File?,
    prepack: Boolean,
    private val split: Int?,
) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val embedSession: OrtSession?
    private val session: OrtSession

    init {
        val options = OrtSession.SessionOptions()
        try {
            if (!prepack) options.addConfigEntry("session.disable_prepacking", "1")
            embedSession = embedder?.let { env.createSession(it.path, options) }
            session = try {
                env.createSession(model.path, options)
            } catch (t: Throwable) {
                embedSession?.close()
                throw t
            }
        } finally {
            options.close()
        }
    }

    private val inputInfo: Map<String, NodeInfo> = session.inputInfo
    private val cacheInputs: List<String> = inputInfo.keys.filter { it.startsWith("past_key_values") }
    private val keepInput: String? = inputInfo.keys.firstOrNull { it == "logits_to_keep" || it == "num_logits_to_keep" }

    /**
     * Generates up to [maxTokens] tokens after [prompt], each time taking the likeliest token after
     * a [repetitionPenalty] on every token already in the sequence. Ends early at a token of
     * [stopTokenIds], which is not returned. [onToken] hears each generated token.
     */
    fun sample(
        prompt: List<Int>,
        maxTokens: Int,
        stopTokenIds: Set<Int>,
        chunk: Int,
        repetitionPenalty: Double,
        onToken: (Int) -> Unit = {},
    ): List<Int> {
        val sequence = ArrayList(prompt)
        val reply = ArrayList<Int>()
        var held: OrtSession.Result? = null
        var caches: Map<String, OnnxTensor> = emptyCaches()
        val empties = caches.values.toList()
        try {
            var logits = FloatArray(0)
            if (cacheInputs.isEmpty()) {
                logits = step(sequence, 0, emptyMap()).use { lastLogits(it) }
            } else {
                val size = if (chunk > 0) chunk else maxOf(prompt.size, 1)
                var fed = 0
                while (fed < prompt.size) {
                    val piece = prompt.subList(fed, minOf(prompt.size, fed + size))
                    val result = step(piece, fed, caches)
                    logits = lastLogits(result)
                    caches = presentOf(result)
                    held?.close()
                    held = result
                    fed += piece.size
                }
            }
            while (reply.size < maxTokens && logits.isNotEmpty()) {
                val token = pick(logits, sequence, repetitionPenalty)
                if (token in stopTokenIds) break
                reply += token
                sequence += token
                onToken(token)
                if (reply.size >= maxTokens) break
                if (cacheInputs.isEmpty()) {
                    logits = step(sequence, 0, emptyMap()).use { lastLogits(it) }
                } else {
                    val result = step(listOf(token), sequence.size - 1, caches)
                    logits = lastLogits(result)
                    caches = presentOf(result)
                    held?.close()
                    held = result
                }
            }
        } finally {
            held?.close()
            empties.forEach { it.close() }
        }
        return reply
    }

    /** Runs the model on [tokens] that follow [past] earlier tokens held in [caches]. */
    private fun step(tokens: List<Int>, past: Int, caches: Map<String, OnnxTensor>): OrtSession.Result {
        val opened = ArrayList<OnnxTensor>()
        var embedded: OrtSession.Result? = null
        try {
            val shape = longArrayOf(1, tokens.size.toLong())
            val ids = OnnxTensor.createTensor(env, LongBuffer.wrap(tokens.map(Int::toLong).toLongArray()), shape)
            opened += ids
            val inputs = HashMap<String, OnnxTensor>()
            if (embedSession != null) {
                embedded = embedSession.run(mapOf(embedSession.inputNames.first() to ids))
                inputs["inputs_embeds"] = embedded.get(0) as OnnxTensor
            } else {
                inputs["input_ids"] = ids
            }
            if ("attention_mask" in inputInfo) {
                val total = past + tokens.size
                inputs["attention_mask"] = OnnxTensor.createTensor(
                    env, LongBuffer.wrap(LongArray(total) { 1L }), longArrayOf(1, total.toLong()),
                ).also { opened += it }
            }
            if ("position_ids" in inputInfo) {
                inputs["position_ids"] = OnnxTensor.createTensor(
                    env, LongBuffer.wrap(LongArray(tokens.size) { past + it.toLong() }), shape,
                ).also { opened += it }
            }
            if (keepInput != null) {
                inputs[keepInput] = OnnxTensor.createTensor(env, (split ?: 1).toLong()).also { opened += it }
            }
            inputs += caches
            return session.run(inputs)
        } finally {
            opened.forEach { it.close() }
            embedded?.close()
        }
    }

    /** The scores over the vocabulary for the next token: the last row of `logits`. */
    private fun lastLogits(result: OrtSession.Result): FloatArray {
        val tensor = (result.get("logits").orElse(null) ?: result.get(0)) as OnnxTensor
        val shape = tensor.info.shape
        val vocab = shape.last().toInt()
        val buffer = tensor.floatBuffer
        val row = FloatArray(vocab)
        buffer.position(buffer.limit() - vocab)
        buffer.get(row)
        return row
    }

    /** The grown caches of [result], under the names the next step feeds them in. */
    private fun presentOf(result: OrtSession.Result): Map<String, OnnxTensor> =
        cacheInputs.associateWith { name ->
            result.get(name.replaceFirst("past_key_values", "present")).orElseThrow {
                IllegalStateException("The model gives no cache for $name.")
            } as OnnxTensor
        }

    /** Empty caches (no earlier tokens) in the shape and type the model declares. */
    private fun emptyCaches(): Map<String, OnnxTensor> =
        cacheInputs.associateWith { name ->
            val info = inputInfo.getValue(name).info as TensorInfo
            // Batch 1, and every dimension the model leaves open (the past length) 0.
            val shape = info.shape.mapIndexed { index, dim -> if (index == 0) 1L else maxOf(dim, 0L) }.toLongArray()
            val type = if (info.type == OnnxJavaType.UNKNOWN) OnnxJavaType.FLOAT else info.type
            OnnxTensor.createTensor(env, ByteBuffer.allocateDirect(0), shape, type)
        }

    override fun close() {
        session.close()
        embedSession?.close()
    }

    companion object {
        /**
         * The likeliest token once every token already in [sequence] is made less likely by
         * [penalty]: a positive score is divided by it, a negative one multiplied.
         */
        fun pick(logits: FloatArray, sequence: Collection<Int>, penalty: Double): Int {
            val scores = logits.copyOf()
            if (penalty != 1.0) {
                for (id in sequence.toSet()) {
                    if (id !in scores.indices) continue
                    scores[id] = if (scores[id] > 0) (scores[id] / penalty).toFloat() else (scores[id] * penalty).toFloat()
                }
            }
            var best = 0
            for (id in scores.indices) if (scores[id] > scores[best]) best = id
            return best
        }
    }
}
