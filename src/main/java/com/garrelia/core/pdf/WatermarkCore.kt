package com.garrelia.core.pdf

/**
 * Decides across the pages of a document which candidate runs found by [WatermarkDetector]
 * are watermarks.
 */
object WatermarkCore {

    /**
     * One candidate found on a page: the byte ranges of the content stream it covers and a hash
     * of what it draws. [isFaint] marks a run the file itself declares a watermark (marked
     * content, PieceInfo), which is removed wherever it stands. [shiftHash] marks a run drawn
     * faintly (low alpha or a faint soft mask); its hash is kept apart from opaque runs with the
     * same hash.
     */
    class Run(
        val pageNumber: Int,
        val sequences: List<IntRange>,
        val hash: Long,
        val shiftHash: Boolean,
        val isFaint: Boolean,
    )

    /**
     * The runs to remove. Declared watermarks always go. A faint run goes when the same drawing
     * recurs faintly on at least half of the pages (two at least); an opaque one only when it
     * recurs on every page of a document of three pages or more.
     */
    fun selectWatermarks(runs: List<Run>, pageCount: Int): List<Run> {
        val pagesByKey = HashMap<Pair<Long, Boolean>, MutableSet<Int>>()
        for (run in runs) {
            if (!run.isFaint) pagesByKey.getOrPut(run.hash to run.shiftHash) { HashSet() }.add(run.pageNumber)
        }
        val faintPages = maxOf(2, (pageCount + 1) / 2)
        return runs.filter { run ->
            if (run.isFaint) return@filter true
            val pages = pagesByKey[run.hash to run.shiftHash]?.size ?: 0
            if (run.shiftHash) pages >= faintPages else pageCount >= 3 && pages >= pageCount
        }
    }
}
