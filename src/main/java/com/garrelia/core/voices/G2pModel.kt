package com.garrelia.core.voices

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Grapheme-to-phoneme model for words the lexicon lacks. An ONNX model reads a word as letter ids
 * (`[1, n]` int64, framed by the start and end ids) and gives phoneme scores per output position
 * (`[1, positions, phonemes]`); the best phoneme is taken at each position up to the end id.
 * [config] (g2p.json) lists the letters and the phonemes in id order, ids 0, 1 and 2 being the
 * pad, start and end marks, and names the model's input and output.
 */
class G2pModel(model: ByteArray, config: String) : AutoCloseable {
    private val letterIds: Map<String, Long>
    private val phonemes: List<String>
    private val inputName: String
    private val outputName: String
    private val session: OnnxSession

    init {
        val json = Json.parseToJsonElement(config).jsonObject
        letterIds = json.getValue("graphemes").jsonArray
            .mapIndexed { index, letter -> letter.jsonPrimitive.content to index.toLong() }.toMap()
        phonemes = json.getValue("phonemes").jsonArray.map { it.jsonPrimitive.content }
        inputName = json["input"]?.jsonPrimitive?.content ?: "input_ids"
        outputName = json["output"]?.jsonPrimitive?.content ?: "logits"
        require(phonemes.size > END) { "g2p.json lists no phonemes" }
        session = OnnxSession(model, "g2p", 1)
    }

    /** The phonemes of one lowercase [word], or null when no letter is known or nothing comes out. */
    fun phonemize(word: String): String? {
        val ids = word.mapNotNull { letterIds[it.toString()] }
        if (ids.isEmpty()) return null
        val input = (listOf(START) + ids + END).toLongArray()
        val scores = session.run(
            mapOf(inputName to TensorData(input, longArrayOf(1, input.size.toLong()))),
            listOf(outputName),
        ).getValue(outputName).floatsOrEmpty()
        val out = StringBuilder()
        var position = 0
        while ((position + 1) * phonemes.size <= scores.size) {
            val offset = position * phonemes.size
            var best = 0
            for (id in phonemes.indices) if (scores[offset + id] > scores[offset + best]) best = id
            if (best.toLong() == END) break
            if (best.toLong() != PAD && best.toLong() != START) out.append(phonemes[best])
            position++
        }
        return out.toString().ifEmpty { null }
    }

    override fun close() = session.close()

    private companion object {
        const val PAD = 0L
        const val START = 1L
        const val END = 2L
    }
}
