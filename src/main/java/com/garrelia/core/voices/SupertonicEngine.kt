/*
 * Turns text into audio samples by chaining four ONNX sessions. Construction reads tts.json, the
 * code-point table and voice.bin, then opens the duration predictor, text encoder, vector
 * estimator and vocoder in that order. Calling synthesize splits the text into chunks and picks a
 * language from its script. For each chunk it cleans the text, maps it to token ids, and asks the
 * duration predictor how long the audio should be. It then encodes the text and denoises seeded
 * Gaussian noise in `steps` passes. The vocoder turns the final latent into samples, which are
 * trimmed to the predicted length and joined into one clip. Calling close releases the native
 * sessions.
 */
package com.garrelia.core.voices

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.BreakIterator
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Supertonic text-to-speech over four ONNX models: duration predictor,
// text encoder, vector estimator and vocoder.
class SupertonicEngine(
    modelDir: File,
    language: String = "en",
    private val steps: Int = 8,
    threads: Int = 2,
    private val seed: Long = 7L,
) : AutoCloseable {

    /**
     * Init blocks run in declaration order, so an unsupported language fails here before any file
     * is read or any model is loaded.
     */
    init {
        require(language in languages) { "Supertonic does not read $language" }
    }

    /**
     * The setter enforces the same rule; detectLanguage falls back to this value when the script
     * gives no clear answer.
     */
    var language: String = language
        set(value) {
            require(value in languages) { "Supertonic does not read $value" }
            field = value
        }

    /**
     * Read from the "ae" section of tts.json; it also sizes the gap between chunks and converts
     * the predicted duration, treated as seconds, into a sample count.
     */
    val sampleRate: Int
    private val baseChunkSize: Int
    private val chunkCompressFactor: Int
    /**
     * baseChunkSize times chunkCompressFactor is the number of samples each latent frame stands
     * for, and latentDim times chunkCompressFactor is the number of latent channels.
     */
    private val latentDim: Int

    /**
     * Indexed by code point; a negative entry means that character has no token.
     */
    private val unicodeIndexer: IntArray
    private val styleTtl: FloatArray
    private val styleDp: FloatArray
    /**
     * Each shape is [speakers, rows, cols], and both tables must share the speaker count.
     */
    private val ttlShape: IntArray
    private val dpShape: IntArray
    private val styleCount: Int

    private val durationPredictor: OnnxSession
    private val textEncoder: OnnxSession
    private val vectorEstimator: OnnxSession
    private val vocoder: OnnxSession

    init {
        val config = Json.parseToJsonElement(
            resolveFile(modelDir, "tts.json").readText(),
        ).jsonObject
        val ae = config.getValue("ae").jsonObject
        val ttl = config.getValue("ttl").jsonObject
        sampleRate = ae.getValue("sample_rate").jsonPrimitive.int
        baseChunkSize = ae.getValue("base_chunk_size").jsonPrimitive.int
        chunkCompressFactor = ttl.getValue("chunk_compress_factor").jsonPrimitive.int
        latentDim = ttl.getValue("latent_dim").jsonPrimitive.int

        val indexer = ByteBuffer.wrap(resolveFile(modelDir, "unicode_indexer.bin").readBytes())
            .order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        unicodeIndexer = IntArray(indexer.remaining()).also { indexer.get(it) }

        // The voice file carries both style embeddings behind their shapes.
        val voice = ByteBuffer.wrap(resolveFile(modelDir, "voice.bin").readBytes())
            .order(ByteOrder.LITTLE_ENDIAN)
        // The header is six little-endian longs, which take 48 bytes.
        require(voice.capacity() >= 48) { "voice.bin is cut short" }
        val dims = IntArray(6) { voice.getLong(it * 8).toInt() }
        ttlShape = dims.copyOfRange(0, 3)
        dpShape = dims.copyOfRange(3, 6)
        val ttlCount = ttlShape.fold(1) { acc, d -> acc * d }
        val dpCount = dpShape.fold(1) { acc, d -> acc * d }
        // Example: shapes (2,50,256) and (2,8,16) give 25600 + 256 floats, so the file must be 48
        // + 4*25856 = 103472 bytes.
        require(voice.capacity() == 48 + 4 * (ttlCount + dpCount) && ttlShape[0] == dpShape[0]) {
            "voice.bin does not add up"
        }
        voice.position(48)
        // slice() resets the byte order to big-endian, so little-endian is set again before the
        // floats are viewed.
        val floats = voice.slice().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        // The ttl floats come first and the dp floats follow, in the same order as the header.
        styleTtl = FloatArray(ttlCount).also { floats.get(it) }
        styleDp = FloatArray(dpCount).also { floats.get(it) }
        styleCount = ttlShape[0]

        // Sessions are gathered in a list so that, if a later model fails to load, the ones
        // already opened are closed before rethrowing; list order decides which index feeds which
        // field.
        val opened = ArrayList<OnnxSession>(4)
        try {
            for (name in listOf("duration_predictor", "text_encoder", "vector_estimator", "vocoder")) {
                opened += loadModel(threads, modelDir, name)
            }
        } catch (e: Throwable) {
            opened.forEach { runCatching { it.close() } }
            throw e
        }
        durationPredictor = opened[0]
        textEncoder = opened[1]
        vectorEstimator = opened[2]
        vocoder = opened[3]
    }

    // Guesses the language from the script of the text, falling back to the set language.
    fun detectLanguage(text: String): String {
        var hangul = 0
        var kana = 0
        var han = 0
        text.codePoints().forEach { cp ->
            when {
                // Covers Hangul syllables, jamo and compatibility jamo.
                cp in 0xAC00..0xD7A3 || cp in 0x1100..0x11FF || cp in 0x3130..0x318F -> hangul++
                cp in 0x3040..0x30FF -> kana++
                cp in 0x4E00..0x9FFF -> han++
            }
        }
        // Example: "東京です" has 2 kana and 2 han, so it gives "ja". Hangul wins a tie with kana. Han
        // alone gives "ja" only when the set language is already "ja".
        return when {
            hangul > 0 && hangul >= kana -> "ko"
            kana > 0 || (han > 0 && language == "ja") -> "ja"
            else -> language
        }
    }

    /**
     * shouldContinue is checked before each chunk, so stopping early returns the audio made so
     * far, which may be empty.
     */
    fun synthesize(
        text: String,
        speaker: Int,
        speed: Float,
        shouldContinue: () -> Boolean,
    ): AudioClip {
        val lang = detectLanguage(text)
        // The limit counts graphemes, not chars.
        val limit = if (lang == "ko" || lang == "ja") 120 else 300
        val chunks = ArrayList<FloatArray>()
        // Seeded per call so the same sentence voices the same way twice.
        val rng = SplitMix64(seed)
        for ((i, part) in chunkText(text, limit).withIndex()) {
            if (!shouldContinue()) break
            // The gap goes only between chunks, and only when the next chunk actually runs,
            // because the continue check comes first.
            if (i > 0) chunks += FloatArray(sampleRate / 5) // 200 ms of silence between chunks
            chunks += synthesizeChunk(part, lang, speaker, speed, rng)
        }
        val samples = FloatArray(chunks.sumOf { it.size })
        var pos = 0
        for (chunk in chunks) {
            chunk.copyInto(samples, pos)
            pos += chunk.size
        }
        return AudioClip(samples, sampleRate)
    }

    private fun synthesizeChunk(
        text: String,
        lang: String,
        speaker: Int,
        speed: Float,
        rng: SplitMix64,
    ): FloatArray {
        // If no code point maps to a token, the chunk adds no audio.
        val ids = toTokenIds(preprocess(text, lang))
        if (ids.isEmpty()) return FloatArray(0)
        // Out-of-range speakers are clamped, so a negative index uses speaker 0 and a too-large
        // one uses the last.
        val style = speaker.coerceIn(0, styleCount - 1)
        // Speaker k occupies floats [k*stride, (k+1)*stride) of each table.
        val ttlStride = ttlShape[1] * ttlShape[2]
        val dpStride = dpShape[1] * dpShape[2]
        // The feeds are built once and shared by three models; the mask is all ones because there
        // is a single unpadded sequence.
        val feeds = mapOf(
            "style_ttl" to TensorData(
                styleTtl.copyOfRange(style * ttlStride, (style + 1) * ttlStride),
                longArrayOf(1, ttlShape[1].toLong(), ttlShape[2].toLong()),
            ),
            "style_dp" to TensorData(
                styleDp.copyOfRange(style * dpStride, (style + 1) * dpStride),
                longArrayOf(1, dpShape[1].toLong(), dpShape[2].toLong()),
            ),
            "text_ids" to TensorData(ids, longArrayOf(1, ids.size.toLong())),
            "text_mask" to TensorData(FloatArray(ids.size) { 1f }, longArrayOf(1, 1, ids.size.toLong())),
        )

        // Only the first duration value is used; a missing output gives 0, which still yields one
        // latent frame.
        val rawDuration = durationPredictor.run(
            mapOf("text_ids" to feeds.getValue("text_ids"), "style_dp" to feeds.getValue("style_dp"),
                "text_mask" to feeds.getValue("text_mask")),
            listOf("duration"),
        )["duration"]?.floatsOrEmpty()?.firstOrNull() ?: 0f
        // Speed divides the duration, so 2 halves it; the 0.1 floor keeps zero or negative speeds
        // from dividing by zero or flipping the sign.
        val duration = rawDuration / maxOf(speed, 0.1f)
        val textEmb = textEncoder.run(
            mapOf("text_ids" to feeds.getValue("text_ids"), "style_ttl" to feeds.getValue("style_ttl"),
                "text_mask" to feeds.getValue("text_mask")),
            listOf("text_emb"),
        )["text_emb"] ?: throw OnnxRuntimeException("missing output text_emb")

        // Example: 1.5 s at 44100 Hz gives 66150 samples; with 3072 samples per frame, latentLen
        // rounds up to 22.
        val wavLen = (duration * sampleRate).toInt()
        val latentLen = maxOf(1, (wavLen + baseChunkSize * chunkCompressFactor - 1) /
            (baseChunkSize * chunkCompressFactor))
        val latentChannels = latentDim * chunkCompressFactor
        // The rng is shared across chunks, so each chunk draws the next values in the sequence.
        var xt = FloatArray(latentChannels * latentLen) { rng.nextGaussian() }
        val latentShape = longArrayOf(1, latentChannels.toLong(), latentLen.toLong())
        val latentMask = TensorData(FloatArray(latentLen) { 1f }, longArrayOf(1, 1, latentLen.toLong()))
        val totalStep = TensorData(floatArrayOf(steps.toFloat()), longArrayOf(1))

        // Step runs 0 through steps-1; a missing output keeps the previous latent.
        repeat(steps) { step ->
            val out = vectorEstimator.run(
                mapOf(
                    "noisy_latent" to TensorData(xt, latentShape),
                    "text_emb" to textEmb,
                    "style_ttl" to feeds.getValue("style_ttl"),
                    "latent_mask" to latentMask,
                    "text_mask" to feeds.getValue("text_mask"),
                    "current_step" to TensorData(floatArrayOf(step.toFloat()), longArrayOf(1)),
                    "total_step" to totalStep,
                ),
                listOf("denoised_latent"),
            )["denoised_latent"]?.floatsOrEmpty() ?: xt
            xt = out
        }

        val wav = vocoder.run(
            mapOf("latent" to TensorData(xt, latentShape)),
            listOf("wav_tts"),
        )["wav_tts"]?.floatsOrEmpty() ?: FloatArray(0)
        // Trims the vocoder output to wavLen but never pads it; a negative wavLen gives an empty
        // array.
        return wav.copyOf(minOf(wav.size, maxOf(wavLen, 0)))
    }

    /**
     * Code points beyond the table or mapped to a negative entry are dropped without notice.
     */
    fun toTokenIds(text: String): LongArray {
        val ids = ArrayList<Long>(text.length)
        text.codePoints().forEach { cp ->
            if (cp < unicodeIndexer.size && unicodeIndexer[cp] >= 0) {
                ids += unicodeIndexer[cp].toLong()
            }
        }
        return ids.toLongArray()
    }

    override fun close() {
        durationPredictor.close()
        textEncoder.close()
        vectorEstimator.close()
        vocoder.close()
    }

    companion object {
        /**
         * Checked by the constructor and by the language setter.
         */
        val languages = listOf(
            "en", "ko", "ja", "ar", "bg", "cs", "da", "de", "el", "es", "et", "fi", "fr", "hi",
            "hr", "hu", "id", "it", "lt", "lv", "nl", "pl", "pt", "ro", "ru", "sk", "sl", "sv",
            "tr", "uk", "vi",
        )

        /**
         * Entries are applied in order, so the space-before-punctuation rules near the end also
         * remove spaces added by earlier entries: "word]." becomes "word ." and then "word.".
         */
        private val replacements = listOf(
            "\u2013" to "-",
            "\u2011" to "-",
            "\u2014" to "-",
            "_" to " ",
            "\u201c" to "\"",
            "\u201d" to "\"",
            "\u2018" to "'",
            "\u2019" to "'",
            "\u00b4" to "'",
            "`" to "'",
            "[" to " ",
            "]" to " ",
            "|" to " ",
            "/" to " ",
            "#" to " ",
            "\u2192" to " ",
            "\u2190" to " ",
            "\u2665" to "",
            "\u2606" to "",
            "\u2661" to "",
            "\u00a9" to "",
            "\\" to "",
            "@" to " at ",
            "e.g.," to "for example, ",
            "i.e.," to "that is, ",
            "\u061b" to "\u060c",
            "\u0965" to "\u0964",
            " ," to ",",
            " ." to ".",
            " !" to "!",
            " ?" to "?",
            " ;" to ";",
            " :" to ":",
            " '" to "'",
        )

        // Normalizes the text, drops emoji and wraps it in the language tags the model expects.
        fun preprocess(text: String, lang: String): String {
            // NFKD splits accented letters into a base letter plus combining marks and folds
            // compatibility forms before the token lookup; the ranges below cover pictographs,
            // miscellaneous symbols, dingbats and regional-indicator flags.
            val decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD)
            val builder = StringBuilder(decomposed.length)
            decomposed.codePoints().forEach { cp ->
                if (cp !in 0x1F300..0x1FAFF && cp !in 0x2600..0x27BF && cp !in 0x1F1E6..0x1F1FF) {
                    builder.appendCodePoint(cp)
                }
            }
            var cleaned = builder.toString()
            for ((from, to) in replacements) {
                cleaned = cleaned.replace(from, to)
            }
            // Loops until none remain, because one pass turns four quotes into two.
            while (cleaned.contains("\"\"")) cleaned = cleaned.replace("\"\"", "\"")
            while (cleaned.contains("''")) cleaned = cleaned.replace("''", "'")
            // Rejoining the words collapses whitespace runs into single spaces and drops leading
            // and trailing whitespace.
            var joined = splitWords(cleaned).joinToString(" ")
            val last = lastGrapheme(joined)
            // A multi-char grapheme, such as a letter with a combining mark, always gets a period;
            // empty text gets none and becomes just the two tags.
            if (last != null && (last.length != 1 ||
                    last[0] !in ".!?;:,'\")]}\u2026\u3002\u300d\u300f\u3011\u3009\u300b\u203a\u00bb\u0964\u061f")
            ) {
                joined += "."
            }
            return "<$lang>$joined</$lang>"
        }

        // Splits text at commas, then at spaces, into pieces of at most maxLength graphemes.
        fun chunkText(text: String, maxLength: Int): List<String> {
            // Short text comes back as one piece; blank text gives an empty list, so synthesize
            // returns an empty clip.
            val trimmed = text.trim()
            if (graphemeCount(trimmed) <= maxLength) {
                return if (trimmed.isEmpty()) emptyList() else listOf(trimmed)
            }
            val result = ArrayList<String>()
            var current = ""
            // Every part except the last keeps its comma, and empty parts from doubled commas are
            // dropped.
            val parts = trimmed.split(',').filter { it.isNotEmpty() }.map { it.trim() }
            for ((index, part) in parts.withIndex()) {
                val piece = if (index < parts.size - 1) "$part," else part
                // A piece over the limit falls back to words, and a single word longer than the
                // limit still becomes its own oversized chunk.
                val words = if (graphemeCount(piece) > maxLength) {
                    piece.split(' ').filter { it.isNotEmpty() }
                } else {
                    listOf(piece)
                }
                for (word in words) {
                    // The +1 counts the joining space. Example: with limit 10, "hello," (6) plus
                    // "world" (5) plus 1 makes 12, so "hello," is flushed first.
                    if (current.isNotEmpty() && graphemeCount(current) + graphemeCount(word) + 1 > maxLength) {
                        result.add(current)
                        current = ""
                    }
                    current += if (current.isEmpty()) word else " $word"
                }
            }
            if (current.isNotEmpty()) {
                result.add(current)
            }
            return result
        }

        private fun splitWords(text: String): List<String> {
            val words = ArrayList<String>()
            val builder = StringBuilder()
            for (ch in text) {
                if (ch.isWhitespace()) {
                    if (builder.isNotEmpty()) {
                        words.add(builder.toString())
                    }
                    builder.setLength(0)
                } else {
                    builder.append(ch)
                }
            }
            if (builder.isNotEmpty()) {
                words.add(builder.toString())
            }
            return words
        }

        private fun graphemeCount(text: String): Int {
            // A character BreakIterator counts clusters, so a base letter with combining marks
            // counts as one.
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(text)
            var count = 0
            while (iterator.next() != BreakIterator.DONE) {
                count++
            }
            return count
        }

        private fun lastGrapheme(text: String): String? {
            if (text.isEmpty()) return null
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(text)
            // last() gives the end offset, and previous() gives the start of the final cluster.
            val end = iterator.last()
            val start = iterator.previous()
            return text.substring(if (start == BreakIterator.DONE) 0 else start, end)
        }

        // Returns the first of the named files that exists in the directory.
        private fun resolveFile(dir: File, vararg names: String): File =
            names.map { File(dir, it) }.firstOrNull { it.isFile }
                ?: throw IllegalArgumentException("missing ${names[0]}")

        // Prefers the quantized model when both are present.
        private fun loadModel(threads: Int, dir: File, name: String): OnnxSession {
            // The int8 file is tried before the plain one.
            val path = resolveFile(dir, "$name.int8.onnx", "$name.onnx").path
            return OnnxSession(path, threads)
        }
    }
}
