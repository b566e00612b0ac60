/*
 * Scans one page's content stream and reports byte ranges that look like watermarks as
 * WatermarkCore.Run entries. detectWatermarks walks the tokens once. It tracks a stack of fill
 * alpha values driven by q, Q and gs, the open marked-content sections and the current text
 * object. Translucent inline images and text, every XObject drawn with Do, and marked sections
 * tagged as watermarks each produce a run. Content inside a watermark section is reported only
 * through that section's run. Resource names resolve through the page's resources dictionary, and
 * image faintness and hashes are memoised in the shared cache by stream key.
 */
package com.garrelia.core.pdf

/**
 * Detects watermark sequences on a single page.
 */
class WatermarkDetector(
    private val contentBytes: ByteArray,
    private val resources: PdfDictionary?,
    private val pageNumber: Int,
    private val cache: IdentityCache,
) {
    // MARK: - Scanning

    fun detectWatermarks(): List<WatermarkCore.Run> {
        val tokens = ContentTokenizer(contentBytes).tokenize()
        val runs = mutableListOf<WatermarkCore.Run>()
        // Stack of fill alpha ("ca") values, one per q nesting level, starting at fully opaque.
        val graphicsStates = mutableListOf(1.0)
        // Non-operator tokens collect here until the next operator consumes them. The list is
        // reset after every operator, so each operator sees only its own operands.
        var operands = mutableListOf<ContentTokenizer.Token>()
        val marks = mutableListOf<MarkedSection>()
        var textRun: TextRun? = null

        for (operand in tokens) {
            val op = (operand.kind as? ContentTokenizer.TokenKind.Operator)?.operator
            if (op == null) {
                operands.add(operand)
                continue
            }

            when (op) {
                "q" -> graphicsStates.add(graphicsStates.last())
                "Q" -> if (graphicsStates.size > 1) graphicsStates.removeAt(graphicsStates.size - 1)
                "gs" -> {
                    val name = operands.lastOrNull()?.name
                    val gs = if (name != null) lookupResource("ExtGState", name) else null
                    val ca = gs?.let { PdfObjectUtils.getNumberEntry(it, "ca") }
                    // An ExtGState without ca leaves the current alpha unchanged.
                    if (ca != null) graphicsStates[graphicsStates.size - 1] = ca
                }
                "BI" -> {
                    // Inline image
                    if (graphicsStates.last() < 0.7 && !lastIsWatermark(marks)) {
                        runs.add(WatermarkCore.Run(
                            pageNumber = pageNumber,
                            sequences = listOf(operand.start until operand.end),
                            hash = PdfCleaner.fnvHash(contentBytes, operand.start, operand.end),
                            shiftHash = true,
                            isFaint = false,
                        ))
                    }
                }
                "BT" -> {
                    // Starts as faint and unshown. A later BT before ET replaces this run.
                    textRun = TextRun(
                        start = operand.start,
                        isFaint = true,
                        isShown = false,
                    )
                }
                "Tj", "TJ", "'", "\"" -> {
                    textRun?.let {
                        it.isShown = true
                        // A single text-showing operator at alpha 0.7 or above marks the whole
                        // text object as not faint.
                        if (graphicsStates.last() >= 0.7) it.isFaint = false
                    }
                }
                "ET" -> {
                    val tr = textRun
                    // Only text objects that showed text and stayed translucent throughout are
                    // reported, covering BT through ET.
                    if (tr != null && tr.isFaint && tr.isShown && !lastIsWatermark(marks)) {
                        val range = tr.start until operand.end
                        runs.add(WatermarkCore.Run(
                            pageNumber = pageNumber,
                            sequences = listOf(range),
                            hash = PdfCleaner.fnvHash(contentBytes, range.first, range.last + 1),
                            shiftHash = true,
                            isFaint = false,
                        ))
                    }
                    // Cleared even when nothing was reported, so show operators outside BT/ET have
                    // no effect.
                    textRun = null
                }
                "Do" -> {
                    val name = operands.lastOrNull()?.name
                    val xobject = if (resources != null && name != null)
                        PdfObjectUtils.getDictEntry(resources, "XObject") else null
                    val xobjEntry = if (name != null && xobject != null)
                        PdfObjectUtils.getStreamEntry(xobject, name) else null

                    if (xobjEntry != null && !lastIsWatermark(marks)) {
                        // The range starts at the name operand, so it spans "/Name Do" rather than
                        // just the operator.
                        val opRange = (operands.lastOrNull()?.start ?: operand.start) until operand.end
                        val pieceInfo = isWatermarkPieceInfo(xobjEntry.dict)
                        // Faintness feeds shiftHash, while isFaint reflects the PieceInfo
                        // watermark marker.
                        val faint = graphicsStates.last() < 0.7 || isFaintImage(xobjEntry)
                        runs.add(WatermarkCore.Run(
                            pageNumber = pageNumber,
                            sequences = listOf(opRange),
                            hash = imageHash(xobjEntry),
                            shiftHash = faint,
                            isFaint = pieceInfo,
                        ))
                    }
                }
                "BDC", "BMC" -> {
                    // Only BDC carries a properties operand, so BMC sections are watermarks only
                    // by inheriting from an enclosing one.
                    val isMarked = if (op == "BDC") {
                        isWatermarkMarked(
                            tag = operands.firstOrNull()?.name,
                            propsOperands = operands.drop(1),
                        )
                    } else false
                    marks.add(MarkedSection(
                        isWatermark = isMarked || lastIsWatermark(marks),
                        start = operands.firstOrNull()?.start ?: operand.start,
                    ))
                }
                "EMC" -> {
                    val section = marks.removeLastOrNull()
                    // Inner sections inherit the flag, so only the outermost watermark section
                    // emits a run.
                    if (section?.isWatermark == true && !lastIsWatermark(marks)) {
                        runs.add(WatermarkCore.Run(
                            pageNumber = pageNumber,
                            sequences = graphicsStateRanges(section.start, operand.end, tokens),
                            hash = 0L,
                            shiftHash = false,
                            isFaint = true,
                        ))
                    }
                }
                else -> {}
            }
            operands = mutableListOf()
        }
        return runs
    }

    // MARK: - Structural segmentation

    private fun graphicsStateRanges(start: Int, end: Int, tokens: List<ContentTokenizer.Token>): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var segmentStart = start
        for (token in tokens) {
            // Considers only tokens that lie entirely within start..end. It scans the whole token
            // list on every call.
            if (token.start < start || token.end > end) continue
            val op = (token.kind as? ContentTokenizer.TokenKind.Operator)?.operator
            if (op == "q" || op == "Q") {
                // The q/Q tokens themselves are excluded, and back-to-back q/Q yield no empty
                // range. For a section 100..200 with q at 120..121 and Q at 180..181, the ranges
                // are 100..119, 121..179 and 181..199.
                if (token.start > segmentStart) ranges.add(segmentStart until token.start)
                segmentStart = token.end
            }
        }
        if (end > segmentStart) ranges.add(segmentStart until end)
        return ranges
    }

    // MARK: - Structural watermark checks

    private fun isWatermarkMarked(tag: String?, propsOperands: List<ContentTokenizer.Token>): Boolean {
        // An inline Watermark name counts only under the Artifact or OC tags. Any other tag
        // returns false without consulting Properties.
        if (propsOperands.any { it.name == "Watermark" }) return tag == "Artifact" || tag == "OC"
        val name = propsOperands.lastOrNull()?.name ?: return false
        // Otherwise the last operand is treated as a key into the page's Properties resources.
        val props = lookupResource("Properties", name) ?: return false
        if (PdfObjectUtils.getNameEntry(props, "Subtype") == "Watermark") return true
        if (tag == "OC") {
            val ocName = PdfObjectUtils.getTextEntry(props, "Name")
            // For optional-content groups, a Name containing "watermark" in any letter case is
            // enough.
            if (ocName != null && ocName.contains("watermark", ignoreCase = true)) return true
        }
        return false
    }

    private fun isWatermarkPieceInfo(dict: PdfDictionary): Boolean {
        // Walks PieceInfo → ADBE_CompoundType → Private. Any missing level gives false.
        val pieceInfo = PdfObjectUtils.getDictEntry(dict, "PieceInfo") ?: return false
        val compound = PdfObjectUtils.getDictEntry(pieceInfo, "ADBE_CompoundType") ?: return false
        return PdfObjectUtils.getNameEntry(compound, "Private") == "Watermark"
    }

    private fun lookupResource(category: String, name: String): PdfDictionary? {
        // Returns null if resources, the category dictionary or the named entry is missing or not
        // a dictionary.
        return resources?.let { PdfObjectUtils.getDictEntry(it, category) }
            ?.let { PdfObjectUtils.getDictEntry(it, name) }
    }

    // MARK: - Faint-image analysis

    private fun isFaintImage(xobj: PdfStream): Boolean {
        // Cache contains Boolean values
        cache.flags[xobj.key]?.let { return it }
        // Only an Image whose SMask is 8-bit, unfiltered and non-empty can be judged faint. Every
        // other image is cached as not faint.
        var faint = false
        val dict = xobj.dict
        if (PdfObjectUtils.getNameEntry(dict, "Subtype") == "Image") {
            val smask = PdfObjectUtils.getStreamEntry(dict, "SMask")
            if (smask != null) {
                // A mask without BitsPerComponent is treated as 8-bit.
                val bpc = PdfObjectUtils.getNumberEntry(smask.dict, "BitsPerComponent") ?: 8.0
                if (bpc == 8.0) {
                    val maskData = smask.data
                    if (maskData != null && maskData.filter == StreamData.ImageFilter.raw &&
                        maskData.data.isNotEmpty()) {
                        var maxValue = 0
                        for (b in maskData.data) {
                            val v = b.toInt() and 0xFF
                            if (v > maxValue) maxValue = v
                        }
                        // The mask's most opaque byte decides the result. A maximum of 178 is
                        // faint, while 179 or more, say 200, is not.
                        faint = maxValue < 178.5
                    }
                }
            }
        }
        // Both true and false are stored, so each stream is analysed at most once per cache.
        cache.flags[xobj.key] = faint
        return faint
    }

    // MARK: - Hashing

    private fun imageHash(xobj: PdfStream): Long {
        // Cache contains Long values
        cache.timestamps[xobj.key]?.let { return it }
        val dict = xobj.dict
        // Missing entries render as "null" and numbers as doubles, for example
        // "Image|640.0|480.0".
        val meta = "${PdfObjectUtils.getNameEntry(dict, "Subtype")}|" +
                "${PdfObjectUtils.getNumberEntry(dict, "Width")}|" +
                "${PdfObjectUtils.getNumberEntry(dict, "Height")}"
        val metaBytes = meta.toByteArray(Charsets.UTF_8)
        // Pixel bytes are hashed with the metadata hash XORed with their length as seed. Streams
        // without data hash metadata only.
        var result = PdfCleaner.fnvHash(metaBytes)
        xobj.data?.let { data ->
            result = PdfCleaner.fnvHash(data.data, seed = result xor data.data.size.toLong())
        }
        cache.timestamps[xobj.key] = result
        return result
    }

    // MARK: - Supporting types

    private class MarkedSection(
        val isWatermark: Boolean,
        val start: Int,
    )

    /**
     * Mutable state for the open BT...ET object, updated by the show operators.
     */
    private class TextRun(
        val start: Int,
        var isFaint: Boolean,
        var isShown: Boolean,
    )

    /**
     * Only the innermost open section matters; inheritance at BDC/BMC carries outer watermark
     * flags inward.
     */
    private fun lastIsWatermark(marks: List<MarkedSection>): Boolean =
        marks.lastOrNull()?.isWatermark == true
}
