package com.garrelia.core.assistant

/**
 * Text-splitting helpers that group lines by their estimated weight: carve a
 * trailing run of lines off a list, and pack lines into budget-sized chunks.
 */
object TextSplitter {
    /**
     * Split [lines] into the longest trailing run fitting within [maxWeight]
     * (always keeping at least one), returning (head, tail).
     */
    fun splitTail(lines: List<String>, maxWeight: Int): Pair<List<String>, List<String>> {
        var tail = 0
        var weight = 0
        for (line in lines.asReversed()) {
            val w = TextChunker.estimateWeight(line)
            // The first line taken is kept even when it alone exceeds maxWeight, so the tail is
            // never empty unless lines is.
            if (tail > 0 && weight + w > maxWeight) break
            tail++
            weight += w
        }
        return lines.dropLast(tail) to lines.takeLast(tail)
    }

    /**
     * Pack whole lines, in order, into chunks whose newline-joined weight is at
     * most [maxWeight]. A single line over the budget becomes its own chunk.
     */
    fun chunkLines(lines: List<String>, maxWeight: Int): List<List<String>> {
        val chunks = mutableListOf<List<String>>()
        for (line in lines) {
            val last = chunks.lastOrNull()
            // The candidate is weighed as joined text, so the newline separators count against the
            // budget, not only the lines' own weights.
            if (last != null &&
                TextChunker.estimateWeight((last + line).joinToString("\n")) <= maxWeight
            ) {
                chunks[chunks.lastIndex] = last + line
            } else {
                chunks.add(listOf(line))
            }
        }
        return chunks
    }
}
