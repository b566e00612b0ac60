package com.garrelia.core.voices

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Offline text-to-speech engine. It feeds an ONNX model with token ids, a per-speaker style
 * vector from voices.bin and a speed factor.
 *
 * @param dir directory containing model.onnx (or model.int8.onnx / model.fp16.onnx), tokens.txt and voices.bin
 * @param numThreads CPU threads for the ONNX session
 * @param phonemizer text-to-phoneme frontend; the default one is used when null
 */
class SpeechSynthesizer(
    dir: File,
    numThreads: Int = 2,
    phonemizer: Phonemizer? = null,
) : AutoCloseable {

    /** Output sample rate in Hz. */
    val sampleRate: Int = 24_000

    private val phonemizer: Phonemizer = phonemizer ?: Phonemizer.loadPhonemizer()

    private val session: OnnxSession

    /** symbol char → id, from tokens.txt ("<sym> <id>" per line). */
    private val symbolIds: Map<Char, Long>

    /** Off-heap style vectors for all speakers ([speakerCount] × 510 × 256 floats), loaded once. */
    private val styles: FloatBuffer

    /** Number of speakers stored in voices.bin. */
    private val speakerCount: Int

    /** Voice names (ascending speaker id), parsed from the model metadata, else "speaker N". */
    private val speakerNames: List<String>

    /** Chinese converter, loaded lazily; null when unavailable. */
    val lexicon: PinyinConverter? by lazy { lexicon() }

    init {
        // The first existing file in this order wins, so model.onnx is preferred over the
        // quantised variants.
        val model = sequenceOf("model.onnx", "model.int8.onnx", "model.fp16.onnx")
            .map { File(dir, it) }
            .firstOrNull { it.isFile }
            ?: throw IllegalArgumentException("missing model.onnx")
        val tokens = File(dir, "tokens.txt").takeIf { it.isFile }
            ?: throw IllegalArgumentException("missing tokens.txt")
        val voices = File(dir, "voices.bin").takeIf { it.isFile }
            ?: throw IllegalArgumentException("missing voices.bin")

        symbolIds = parseSymbols(tokens.readText())

        val stride = maximumTokenLengthPerSegment * hiddenChannels
        val size = voices.length()
        // Each speaker takes 510×256 floats, which is 522,240 bytes. The file must be a non-zero
        // exact multiple of that. Example: 2,611,200 bytes gives 5 speakers.
        require(size > 0 && size % (4L * stride) == 0L) {
            "voices.bin: size $size is not a multiple of ${maximumTokenLengthPerSegment}×$hiddenChannels floats"
        }
        styles = loadStyles(voices)
        speakerCount = (size / (4L * stride)).toInt()

        session = OnnxSession(model.path, numThreads)
        val names = session.readMetadata()["speaker_names"].orEmpty()
        val parsed = names.split(',').filter { it.isNotEmpty() }
        // Metadata names are used only when their count matches the speakers in voices.bin.
        // Otherwise every speaker gets a numbered placeholder.
        speakerNames = if (parsed.size == speakerCount) parsed
        else (0 until speakerCount).map { "speaker $it" }
    }

    /**
     * Maps each character of [text] to its token id; characters without an id are dropped.
     */
    fun tokenize(text: String): LongArray {
        val out = ArrayList<Long>(text.length)
        for (ch in text) symbolIds[ch]?.let(out::add)
        return out.toLongArray()
    }

    /**
     * Synthesize one utterance. Text containing Chinese characters goes through [lexicon]
     * (silence when it is unavailable), other text through the phonemizer. The phonemes are
     * then synthesized by [synthesizeChunks]. Cancellable via [isActive] (checked before each chunk).
     */
    fun synthesize(
        text: String,
        speakerId: Int,
        speed: Float,
        isActive: () -> Boolean,
    ): AudioClip {
        val phonemes = if (text.any(PinyinConverter.Companion::isHanzi)) {
            // Chinese text with no converter gives empty phonemes and so an empty clip.
            lexicon?.toPinyin(text).orEmpty()
        } else phonemizer.phonemize(text)
        return synthesizeChunks(phonemes, speakerId, speed, isActive)
    }

    /**
     * Tokenises already phonemised [text], splits it at the 510-token limit ([chunkTokens]),
     * synthesizes each chunk and concatenates the audio. Stops early once [isActive] returns false.
     */
    fun synthesizeChunks(
        text: String,
        speakerId: Int,
        speed: Float,
        isActive: () -> Boolean,
    ): AudioClip {
        val chunks = ArrayList<FloatArray>()
        for (chunk in chunkTokens(tokenize(text), maximumTokenLengthPerSegment)) {
            // Audio from chunks already finished is kept and returned when cancelled.
            if (!isActive()) break
            chunks += infer(chunk, speakerId, speed)
        }
        val out = FloatArray(chunks.sumOf { it.size })
        var off = 0
        for (c in chunks) { c.copyInto(out, off); off += c.size }
        return AudioClip(out, sampleRate)
    }

    /**
     * One model call over `[0, tokens…, 0]`, with the style row picked by speaker and token count.
     * Returns silence when the model yields no audio.
     */
    private fun infer(tokens: LongArray, speakerId: Int, speed: Float): FloatArray {
        // An empty chunk skips the model call.
        if (tokens.isEmpty()) return FloatArray(0)
        // Out-of-range speaker ids are clamped, not rejected. The row is speaker × 510 plus the
        // token count, capped at 509, so it stays inside that speaker's block. Example: speaker 2
        // with 12 tokens gives row 2×510+12 = 1032, starting at float 1032×256.
        val row = speakerId.coerceIn(0, speakerCount - 1) * maximumTokenLengthPerSegment +
            tokens.size.coerceAtMost(maximumTokenLengthPerSegment - 1)
        val style = FloatArray(hiddenChannels)
        // The buffer position is shared, so copy the style row out under the lock.
        synchronized(styles) { styles.position(row * hiddenChannels); styles.get(style) }
        // The array has length n+2. Slots 0 and n+1 stay 0 as padding, and the tokens are copied
        // in starting at index 1.
        val ids = LongArray(tokens.size + 2).also { tokens.copyInto(it, 1) }  // [0, …, 0]

        val outputs = session.run(
            inputs = mapOf(
                "tokens" to TensorData(ids, longArrayOf(1, ids.size.toLong())),
                "style" to TensorData(style, longArrayOf(1, hiddenChannels.toLong())),
                "speed" to TensorData(floatArrayOf(speed), longArrayOf(1)),
            ),
            outputNames = listOf("audio"),
        )
        return outputs["audio"]?.floatsOrEmpty() ?: FloatArray(0)
    }

    override fun close() = session.close()

    /**
     * Any failure while creating the converter becomes null. Through the lazy property this runs
     * at most once.
     */
    private fun lexicon(): PinyinConverter? = runCatching {
        PinyinConverter.create(phonemizer::phonemize)
    }.getOrNull()

    companion object {
        private const val maximumTokenLengthPerSegment = 510
        private const val hiddenChannels = 256

        /** tokens.txt → symbol map ("<sym> <id>"; symbol is the first char of the first field). */
        fun parseSymbols(text: String): Map<Char, Long> {
            val out = HashMap<Char, Long>()
            for (line in text.split('\n')) {
                if (line.isEmpty()) continue
                // Using the last space lets the symbol field itself be or contain a space.
                val space = line.lastIndexOf(' ')
                if (space < 0) continue
                val id = line.substring(space + 1).toLongOrNull() ?: continue
                // Only the first char of the symbol field is kept. An empty field, as in a line "
                // 5", maps to a space.
                out[line.substring(0, space).firstOrNull() ?: ' '] = id
            }
            return out
        }

        /**
         * voices.bin → one flat off-heap little-endian float buffer.
         */
        fun loadStyles(file: File): FloatBuffer {
            RandomAccessFile(file, "r").use { raf ->
                val bytes = raf.length()
                // A direct buffer's capacity is an Int.
                require(bytes <= Int.MAX_VALUE) { "voices.bin: too large ($bytes bytes)" }
                val buf = ByteBuffer.allocateDirect(bytes.toInt()).order(ByteOrder.LITTLE_ENDIAN)
                // A channel read may return fewer bytes than requested.
                while (buf.hasRemaining()) {
                    if (raf.channel.read(buf) < 0) break
                }
                require(!buf.hasRemaining()) { "voices.bin: ended early" }
                // After the flip the float view covers exactly the bytes read, starting at 0.
                buf.flip()
                return buf.asFloatBuffer()
            }
        }

        /**
         * Splits [tokens] into chunks of at most [limit] tokens, cutting after the last sentence
         * break, else the last soft break, else the last token 16, else at the limit.
         */
        fun chunkTokens(tokens: LongArray, limit: Int): List<LongArray> {
            val sentenceBreaks = setOf<Long>(1, 2, 4, 5, 6, 10)
            val softBreaks = setOf<Long>(3, 9)
            val out = ArrayList<LongArray>()
            var start = 0
            // Only the remainder, at most limit tokens, is left for the final chunk.
            while (tokens.size - start > limit) {
                val maxEnd = start + limit
                // The range stops before maxEnd, so a chunk holds at most limit tokens and at
                // least one, and the loop always advances.
                var end = (start until maxEnd).findLast { tokens[it] in sentenceBreaks }
                    ?: (start until maxEnd).findLast { tokens[it] in softBreaks }
                    ?: (start until maxEnd).findLast { tokens[it] == 16L }
                    ?: (maxEnd - 1)
                out.add(tokens.copyOfRange(start, end + 1))
                start = end + 1
                // The next chunk does not start with token 16.
                while (start < tokens.size && tokens[start] == 16L) start++
            }
            if (start < tokens.size) out.add(tokens.copyOfRange(start, tokens.size))
            return out
        }
    }
}
