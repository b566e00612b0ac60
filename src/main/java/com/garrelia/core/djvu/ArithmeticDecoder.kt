package com.garrelia.core.djvu

/**
 * Adaptive binary arithmetic decoder with 16-bit range and code
 * registers and one-byte context states.
 */
class ArithmeticDecoder(bytes: ByteArray, start: Int, end: Int) {
    private val data = bytes
    private var pos = start
    /**
     * Clamped so that reads never index past the array.
     */
    private val end = minOf(end, bytes.size)

    // Current interval size ([range]) and fill ([bits]) states
    private var range = 0x0000
    private var code = 0x0000
    private var bound = 0x0000
    private var bits = 0x0000
    private var bitCount = 0

    init {
        code = (readByte() shl 8) or readByte()
        fillBits()
        bound = minOf(code, 0x7FFF)
    }

    /** Returns true once reading has run more than 64 bytes past the end of the data. */
    fun isOverrun(): Boolean = pos > end + 16 * 4

    /**
     * pos still advances past the end, so isOverrun can measure how far reading has gone.
     */
    private fun readByte(): Int =
        if (pos >= end) { pos++; 0xff } // beyond end of data, generate padding
        else data[pos++].toInt() and 0xff

    /** Tops up the bit buffer until it holds more than 24 bits. */
    private fun fillBits() {
        // Ends holding 25 to 32 bits. Older bits shift out of the Int, and only the low bitCount
        // bits are used.
        while (bitCount <= 0x18) {
            bits = (bits shl 8) or readByte()
            bitCount += 8
        }
    }

    /** Shifts the range back into 16 bits after a less probable symbol, pulling in the matching code bits. */
    private fun renormalize() {
        // The count of leading one bits in the 16-bit range. Example: 0xC123 gives a shift of 2.
        val shift = (range.inv() and 0xffff).countLeadingZeroBits() - 16
        bitCount -= shift
        range = (range shl shift) and 0xffff
        code = ((code shl shift) or ((bits ushr bitCount) and ((1 shl shift) - 1))) and 0xffff
        // Refilling below 16 keeps enough bits for the next shift of up to 16.
        if (bitCount < 16) fillBits()
        bound = minOf(code, 0x7FFF)
    }

    /** Sets the range from [value] shifted by one bit and shifts in one bit from the encoded stream. */
    private fun shiftBit(value: Int) {
        bitCount--
        range = (value shl 1) and 0xffff
        code = ((code shl 1) or ((bits ushr bitCount) and 1)) and 0xffff
        if (bitCount < 16) fillBits()
        bound = minOf(code, 0x7FFF)
    }

    /** Decodes a single bit using an adaptive binary arithmetic context. */
    fun decodeBit(bs: ByteArray, i: Int): Boolean {
        // The low bit of the state is the more probable symbol.
        val state = bs[i].toInt() and 0xff
        val bit = (state and 1) == 1 // the state's MPS can either be 0 or 1, so can this bit
        val `val` = range + MessageTextFormatter.probabilities[state]
        // This first branch of the if() statement here is taken when
        // decoding something that is likely to be the "more probable
        // symbol" of the current context.
        if (`val` <= bound) {
            range = `val`
            return bit
        }
        // This symbol is statistically less likely.
        // Determine if we need to switch the MPS value for this
        // context, and then update it in the lookup table.
        val llve = minOf(`val`, 0x6000 + ((range + `val`) shr 2))
        val index = state
        // Less probable symbol: the code shifts by the same amount as the range, the context moves
        // to its next state for this case, and the inverted bit is returned.
        if (llve > code) {
            val comp = 0x10000 - llve
            range = (range + comp) and 0xffff
            code = (code + comp) and 0xffff
            bs[i] = MessageTextFormatter.lpsNextStates[index].toByte()
            renormalize()
            return !bit
        } else {
            // The context advances only when the range has reached the threshold for its state.
            if (range >= MessageTextFormatter.mpsThresholds[index]) {
                bs[i] = MessageTextFormatter.mpsNextStates[index].toByte()
            }
            shiftBit(llve)
            return bit
        }
    }

    /** Decodes a bit without an adaptive context, splitting at 0x8000 + range / 2. */
    fun decodeHalf(): Boolean = decodeWithBound(0x8000 + (range shr 1))

    /** Decodes a bit without an adaptive context, splitting at 0x8000 + 3 * range / 8. */
    fun decodeThird(): Boolean = decodeWithBound(0x8000 + 3 * range / 8)

    /**
     * No context is involved, so no state changes. True is returned when the split lies above the
     * code.
     */
    private fun decodeWithBound(`val`: Int): Boolean {
        return if (`val` > code) {
            val comp = 0x10000 - `val`
            range = (range + comp) and 0xffff
            code = (code + comp) and 0xffff
            renormalize()
            true
        } else {
            shiftBit(`val`)
            false
        }
    }
}
