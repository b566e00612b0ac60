package com.garrelia.desktop

import kotlin.ranges.until

// Per-line top/bottom offsets and start indices of a laid-out text, plus the text's total length.
class LineLayoutInfo(
    val tops: FloatArray,
    val bottoms: FloatArray,
    val starts: IntArray,
    private val length: Int,
) {
    val lineCount: Int get() = tops.size
    // Half-open character range covering lines [line]..[endLine]; the last line ends at the text length.
    fun lineRange(line: Int, endLine: Int): IntRange {
        // With starts [0, 10, 25] and length 40, lineRange(1, 2) is 10 until 40.
        val end = if (endLine + 1 < lineCount) starts[endLine + 1] else length
        return starts[line] until end
    }
}
