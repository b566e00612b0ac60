package com.garrelia.core.marian

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Reads a SentencePiece model and encodes and decodes text with it.
 *
 * Only SentencePiece's unigram kind of model is supported.
 */
class SentencePieceModel(model: ByteArray) {

    /**
     * Reads the whole file into memory, then parses it exactly as the byte-array constructor does.
     */
    constructor(file: File) : this(file.readBytes())

    /**
     * The order matters: a piece's type number in the model is used as a one-based index into
     * these entries, so 1 becomes NORMAL and 6 becomes BYTE.
     */
    enum class PieceType { NORMAL, UNKNOWN, CONTROL, USER_DEFINED, UNUSED, BYTE }

    class Piece(val piece: String, val score: Float, val type: PieceType)

    /**
     * These three stay true unless the normalizer settings in the model set them.
     */
    private var addDummyPrefix = true
    private var removeExtraWhitespaces = true
    private var escapeWhitespaces = true

    /**
     * Pieces in model order; a piece's index in this list is its id.
     */
    private val pieces: List<Piece>
    /**
     * Maps a piece's text to the first id with that text; the unknown piece is never put here.
     */
    private val pieceIds = HashMap<String, Int>()
    private var unknownId = 0
    /**
     * The lowest and highest scores among NORMAL pieces only; segment scores unknown and
     * user-defined pieces from them.
     */
    private var minScore = Float.MAX_VALUE
    private var maxScore = Float.MIN_VALUE
    /**
     * Counted in code points, because segment steps through code points; it bounds how far ahead
     * segment looks.
     */
    private var maxPieceLength = 1

    private var trie = IntArray(0)
    private var pieceStrings = ByteArray(0)

    init {
        // A model that never sets the type field keeps this value and so passes the unigram check
        // below.
        var type = 1
        var splitByWhitespace = false
        var treatWhitespaceAsSuffix = false
        val loaded = ArrayList<Piece>()

        // Top-level field 1 repeats once per piece, field 2 holds trainer settings and field 3
        // normalizer settings; any other field is ignored.
        ProtoReader(model).readFields { field, value ->
            when (field) {
                1 -> { // a piece
                    var piece = ""
                    var score = 0f
                    var typeIndex = 1
                    ProtoReader(value as ByteArray).readFields { f, v ->
                        when (f) {
                            1 -> piece = String(v as ByteArray, Charsets.UTF_8)
                            // A fixed32 field arrives as a Long, so its low 32 bits are taken as
                            // the float's bits.
                            2 -> score = Float.fromBits((v as Long).toInt())
                            3 -> typeIndex = (v as Long).toInt()
                        }
                    }
                    // A type number outside 1 to 6 throws here, because it indexes past the enum
                    // entries.
                    loaded.add(Piece(piece, score, PieceType.entries[typeIndex - 1]))
                }
                2 -> ProtoReader(value as ByteArray).readFields { f, v ->
                    when (f) {
                        3 -> type = (v as Long).toInt()
                        24 -> splitByWhitespace = (v as Long) != 0L
                        35 -> treatWhitespaceAsSuffix = (v as Long) != 0L
                    }
                }
                3 -> ProtoReader(value as ByteArray).readFields { f, v ->
                    when (f) {
                        // These bytes hold both the normalizing trie and the texts it maps to.
                        2 -> loadArrays(v as ByteArray)
                        3 -> addDummyPrefix = (v as Long) != 0L
                        4 -> removeExtraWhitespaces = (v as Long) != 0L
                        5 -> escapeWhitespaces = (v as Long) != 0L
                    }
                }
            }
        }

        // The checks run only after the whole model has been read, so the order of the fields in
        // the file does not matter.
        require(type == 1) { "Not a unigram SentencePiece model." }
        require(!splitByWhitespace && !treatWhitespaceAsSuffix) {
            "A SentencePiece model this reader does not run."
        }

        pieces = loaded

        for ((index, piece) in pieces.withIndex()) {
            // putIfAbsent keeps the first id when texts repeat; if several pieces are UNKNOWN, the
            // last one becomes unknownId.
            if (piece.type == PieceType.UNKNOWN) unknownId = index else pieceIds.putIfAbsent(piece.piece, index)
            if (piece.type == PieceType.NORMAL) {
                minScore = minOf(minScore, piece.score)
                maxScore = maxOf(maxScore, piece.score)
            }
            maxPieceLength = maxOf(maxPieceLength, piece.piece.codePointCount(0, piece.piece.length))
        }
    }

    /** Loads the trie of pieces and the pieces' text it points into. */
    private fun loadArrays(bytes: ByteArray) {
        // If the bytes are too short for the size header, the trie stays empty, so matchPrefix
        // returns null and normalize takes one character at a time.
        if (bytes.size < 4) return
        // A little-endian 32-bit count of the trie's bytes, not of its cells.
        val doubleArraySize = (bytes[0].toInt() and 0xff) or
                ((bytes[1].toInt() and 0xff) shl 8) or
                ((bytes[2].toInt() and 0xff) shl 16) or
                ((bytes[3].toInt() and 0xff) shl 24)
        // Each cell is four bytes, so a size of 4096 gives 1024 cells.
        val doubleArrayCount = doubleArraySize / 4
        trie = IntArray(doubleArrayCount) { i ->
            val o = 4 + i * 4
            (bytes[o].toInt() and 0xff) or
                    ((bytes[o + 1].toInt() and 0xff) shl 8) or
                    ((bytes[o + 2].toInt() and 0xff) shl 16) or
                    ((bytes[o + 3].toInt() and 0xff) shl 24)
        }
        // Everything after the header and the trie is piece text, which nextPiece reads up to a
        // zero byte.
        pieceStrings = bytes.copyOfRange(4 + doubleArraySize, bytes.size)
    }

    /** A piece's id, or the unknown piece's id if it has none in use. */
    fun getPieceId(piece: String): Int {
        val id = pieceIds[piece]
        // Both unseen texts and UNUSED pieces fall back to the unknown id, which decode relies on.
        if (id == null || pieces[id].type == PieceType.UNUSED) return unknownId
        return id
    }

    /**
     * The longest piece in the trie starting at [offset]: the bytes it covers, and where its
     * text starts in [pieceStrings].
     */
    private fun matchPrefix(text: ByteArray, offset: Int): Pair<Int, Int>? {
        if (trie.isEmpty()) return null
        // The walk starts at the root cell's offset, and each input byte is then XORed in to reach
        // a child.
        var index = 0 xor offsetOf(trie[0])
        var longest: Pair<Int, Int>? = null
        for (i in offset until text.size) {
            val c = text[i].toInt() and 0xff
            index = index xor c
            // The trie is read from a model file, so a corrupt one has to stop here
            // rather than read past it.
            if (index < 0 || index >= trie.size) break
            val cell = trie[index]
            // The mask keeps bit 31 as well as the low byte, so a cell with bit 31 set never
            // matches a byte from 0 to 255.
            if ((cell and 0x800000ff.toInt()) != c) break
            index = index xor offsetOf(cell)
            // Bit 8 marks a node that ends a piece; the cell it points to holds that piece's start
            // in pieceStrings.
            if (((cell shr 8) and 0x00000001) == 1) {
                val length = trie[index] and 0x7fffffff
                // This is overwritten at each later end, so the last match is the longest: with
                // "a" and "ab" in the trie and input "abc", the result covers 2 bytes.
                longest = Pair(i + 1 - offset, length)
            }
        }
        return longest
    }

    /**
     * The offset is the cell's top 22 bits, shifted left by a further 8 when bit 9 is set ((0x200
     * ushr 6) is 8).
     */
    private fun offsetOf(cell: Int): Int =
        (cell ushr 10) shl ((cell and 0x00000200) ushr 6)

    /** The next piece to try, and the bytes of the input it covers. */
    private fun nextPiece(text: ByteArray, offset: Int): Pair<ByteArray, Int> {
        val trieMatch = matchPrefix(text, offset)
        if (trieMatch != null) {
            var end = trieMatch.second
            // The scan also stops at the end of the array, so the last text needs no terminating
            // zero.
            while (end < pieceStrings.size && pieceStrings[end] != 0.toByte()) end++
            val bytes = pieceStrings.copyOfRange(trieMatch.second, end)
            // The returned text is the normalized form, and its length can differ from the input
            // bytes it covers.
            return Pair(bytes, trieMatch.first)
        }
        // Nothing in the vocabulary covers it: take this character, and give it its bytes.
        val first = text[offset].toInt() and 0xff
        // The length comes from the UTF-8 lead byte; for example, a lead byte of 0xe4 gives 3.
        val length = when {
            first < 0x80 -> 1
            first in 0xc2..0xdf -> 2
            first in 0xe0..0xef -> 3
            first in 0xf0..0xf4 -> 4
            else -> 0
        }
        // An invalid lead byte or a cut-off sequence becomes U+FFFD and skips exactly one byte, so
        // the loop always advances.
        if (length == 0 || offset + length > text.size) {
            return Pair(REPLACEMENT_CHAR, 1)
        }
        return Pair(text.copyOfRange(offset, offset + length), length)
    }

    /**
     * Maps the text through the trie, drops leading spaces, collapses runs of spaces, escapes them
     * as the space symbol and trims trailing ones. With no trie, "  a  b " becomes "▁a▁b".
     */
    fun normalize(input: String): String {
        val bytes = input.toByteArray(Charsets.UTF_8)
        val length = bytes.size

        var start = 0
        if (removeExtraWhitespaces) {
            while (start < length) {
                // This length shadows the outer one and is the number of input bytes consumed.
                val (space, length) = nextPiece(bytes, start)
                // The check looks at the normalized piece, so a character the trie maps to a
                // single space is also skipped.
                if (space.size != 1 || space[0] != ' '.code.toByte()) break
                start += length
            }
        }
        // Input that is empty or only spaces gives "", without the dummy prefix.
        if (start >= length) return ""

        val output = ByteArrayOutputStream(length + 8)
        if (addDummyPrefix) output.write(SPACE_SYMBOL)

        var isPrevSpace = removeExtraWhitespaces
        while (start < length) {
            val (piece, bytesConsumed) = nextPiece(bytes, start)

            var begin = 0
            if (isPrevSpace)
                // Directly after a space, this piece's leading spaces are dropped; that is how
                // runs of spaces collapse.
                while (begin < piece.size && piece[begin] == ' '.code.toByte()) begin++
            if (begin < piece.size) {
                for (j in begin until piece.size) {
                    if (escapeWhitespaces && piece[j] == ' '.code.toByte()) output.write(SPACE_SYMBOL)
                    else output.write(piece[j].toInt())
                }
                // The flag changes only when something was written, so an all-space piece that
                // follows a space leaves it set.
                isPrevSpace = piece[piece.size - 1] == ' '.code.toByte()
            }

            start += bytesConsumed
            // Without removeExtraWhitespaces, spaces are never dropped.
            if (!removeExtraWhitespaces) isPrevSpace = false
        }

        var result = output.toByteArray()
        // Trailing space symbols are removed one at a time, matched in escaped or plain form
        // according to escapeWhitespaces.
        if (removeExtraWhitespaces) {
            val spaceSymbol = if (escapeWhitespaces) SPACE_SYMBOL else byteArrayOf(' '.code.toByte())
            while (result.size >= spaceSymbol.size &&
                result.copyOfRange(result.size - spaceSymbol.size, result.size)
                    .contentEquals(spaceSymbol)) {
                result = result.copyOf(result.size - spaceSymbol.size)
            }
        }
        return String(result, Charsets.UTF_8)
    }

    /** The pieces a text becomes. */
    fun encode(input: String): List<String> = segment(normalize(input))

    /**
     * Finds the highest-scoring way to cut normalized text into pieces by dynamic programming over
     * code points, then walks back from the end.
     */
    private fun segment(input: String): List<String> {
        if (input.isEmpty()) return emptyList()

        val cps = input.codePoints().toArray()
        val numCodePoints = cps.size

        // charPos holds UTF-16 offsets for substring; bytePos holds UTF-8 offsets for scoring
        // user-defined pieces.
        val charPos = IntArray(numCodePoints + 1)
        val bytePos = IntArray(numCodePoints + 1)
        for (i in 0 until numCodePoints) {
            charPos[i + 1] = charPos[i] + Character.charCount(cps[i])
            bytePos[i + 1] = bytePos[i] + utf8Length(cps[i])
        }

        // The best-scoring way to cut each position's prefix, and its score.
        val bestScore = FloatArray(numCodePoints + 1)
        // -1 means no cut has reached that position yet; position 0 starts at score 0.
        val bestPrev = IntArray(numCodePoints + 1) { -1 }
        val bestPiece = IntArray(numCodePoints + 1) { -1 }
        // An unknown character scores ten below the lowest normal piece, so it is chosen only when
        // nothing else fits.
        val unkScore = minScore - 10.0f

        for (i in 0 until numCodePoints) {
            val score = bestScore[i]

            var hasSingleCharacter = false
            // Only prefixes up to maxPieceLength code points can match a piece.
            for (j in i + 1..minOf(numCodePoints, i + maxPieceLength)) {
                val piece = input.substring(charPos[i], charPos[j])
                val id = pieceIds[piece]
                if (id != null) {
                    val info = pieces[id]
                    if (info.type != PieceType.UNUSED &&
                        info.type != PieceType.CONTROL &&
                        info.type != PieceType.UNKNOWN &&
                        info.type != PieceType.BYTE
                    ) {
                        // A user-defined piece scores its byte length times maxScore, minus 0.1,
                        // so longer user-defined pieces win; a 3-byte one with maxScore 0 scores
                        // -0.1.
                        val itemScore = score + (if (info.type == PieceType.USER_DEFINED)
                            (bytePos[j] - bytePos[i]) * maxScore - 0.1f else info.score)
                        // On equal scores the strict comparison keeps the cut found first, which
                        // is the one from the earlier start.
                        if (bestPrev[j] == -1 || itemScore > bestScore[j]) {
                            bestScore[j] = itemScore
                            bestPrev[j] = i
                            bestPiece[j] = id
                        }
                        if (j == i + 1) hasSingleCharacter = true
                    }
                }
            }

            // A character no single-character piece covers becomes the unknown piece.
            if (!hasSingleCharacter) {
                val unkScoreAdjusted = score + unkScore
                // Every i+1 is reached either here or by a single-character piece, so the walk
                // back never meets -1.
                if (bestPrev[i + 1] == -1 || unkScoreAdjusted > bestScore[i + 1]) {
                    bestScore[i + 1] = unkScoreAdjusted
                    bestPrev[i + 1] = i
                    bestPiece[i + 1] = unknownId
                }
            }
        }

        val pieces = ArrayList<Pair<String, Int>>()
        var prev = numCodePoints
        while (prev > 0) {
            val next = bestPrev[prev]
            val piece = input.substring(charPos[next], charPos[prev])
            pieces.add(Pair(piece, bestPiece[prev]))
            prev = next
        }
        // The walk back collects pieces from last to first, so they are reversed.
        pieces.reverse()

        // Unknown characters that follow one another are one piece.
        val result = ArrayList<String>()
        var changedUnk = false
        for ((piece, id) in pieces) {
            val isUnk = id == unknownId
            // Unknown pieces in a row are joined, so two unknown characters "xy" come out as one
            // piece "xy".
            if (isUnk && changedUnk) result[result.size - 1] = result[result.size - 1] + piece
            else result.add(piece)
            changedUnk = isUnk
        }
        return result
    }

    /** The text a list of pieces becomes. */
    fun decode(pieceStrings: List<String>): String {
        val builder = StringBuilder()
        for (piece in pieceStrings) {
            // Texts that are not in the vocabulary, or that are UNUSED, come back as unknownId.
            val id = getPieceId(piece)
            val pieceInfo = pieces.getOrNull(id)
            // Control pieces produce no text, so a later piece can still be treated as the first.
            if (pieceInfo != null && pieceInfo.type == PieceType.CONTROL) continue
            if (id == unknownId) {
                // Only the unknown piece's own text becomes " ⁇ "; any other unknown text is
                // appended unchanged, with no space symbols replaced.
                builder.append(if (piece == pieces[unknownId].piece) " ⁇ " else piece)
            } else {
                // Only the leading space symbol of the output is removed, which undoes the dummy
                // prefix: ["▁Hello", "▁world"] gives "Hello world".
                val pieceText = if (builder.isEmpty()) piece.removePrefix("▁") else piece
                builder.append(pieceText.replace("▁", " "))
            }
        }
        return builder.toString()
    }

    companion object {
        private val SPACE_SYMBOL = "▁".toByteArray(Charsets.UTF_8)
        private val REPLACEMENT_CHAR = "\uFFFD".toByteArray(Charsets.UTF_8)

        /** The number of bytes a code point takes in UTF-8. */
        private fun utf8Length(c: Int) = when {
            // These ranges give the same byte counts that the UTF-8 encoding of the text uses,
            // which keeps bytePos consistent with it.
            c < 0x80 -> 1
            c < 0x800 -> 2
            c < 0x10000 -> 3
            else -> 4
        }
    }

    /** Just enough of the protocol buffers format to read a SentencePiece model. */
    private class ProtoReader(private val data: ByteArray) {
        /**
         * pos only moves forward, so each reader goes through its message once; nested messages
         * get a reader of their own.
         */
        private var pos = 0

        /**
         * Seven bits per byte, least significant first, until a byte below 0x80; for example, 0x96
         * 0x01 gives 22 + 128 = 150.
         */
        private fun readVarint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = data[pos++].toInt() and 0xff
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b < 0x80) return result
                shift += 7
            }
        }

        /** Calls [onField] with each field number and value; length-delimited values come as bytes. */
        fun readFields(onField: (field: Int, value: Any) -> Unit) {
            while (pos < data.size) {
                val key = readVarint()
                // A key is the field number shifted left by 3, OR the wire type.
                val field = (key ushr 3).toInt()
                when ((key and 0x7).toInt()) {
                    0 -> onField(field, readVarint())
                    1 -> {
                        var v = 0L
                        // Wire type 1 is eight little-endian bytes.
                        for (i in 0 until 8) v = v or ((data[pos + i].toLong() and 0xff) shl (8 * i))
                        pos += 8
                        onField(field, v)
                    }
                    5 -> {
                        var v = 0L
                        // Wire type 5 is four little-endian bytes, delivered as a Long whose low
                        // 32 bits hold the value.
                        for (i in 0 until 4) v = v or ((data[pos + i].toLong() and 0xff) shl (8 * i))
                        pos += 4
                        onField(field, v)
                    }
                    2 -> {
                        val len = readVarint().toInt()
                        // Wire type 2 is a varint length followed by that many bytes, handed over
                        // as a copy.
                        onField(field, data.copyOfRange(pos, pos + len).also { pos += len })
                    }
                    else -> throw IllegalArgumentException("Not a SentencePiece model.")
                }
            }
        }
    }
}
