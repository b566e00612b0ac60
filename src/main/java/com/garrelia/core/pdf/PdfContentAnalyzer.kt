package com.garrelia.core.pdf

/**
 * Finds the watermarks of a whole document: the content-stream runs [WatermarkDetector] finds
 * on each page that [WatermarkCore] keeps, and the watermark annotations.
 */
class PdfContentAnalyzer(private val doc: PdfDocument) {

    class Analysis(
        /** Page index → the page's content with the watermark runs blanked. */
        val contents: Map<Int, ByteArray>,
        /** True for an annotation that is a watermark. */
        val dropsAnnotation: (PdfDictionary) -> Boolean,
        /** Watermark runs and annotations removed. */
        val removedCount: Int,
        /** Pages whose only watermarks are annotations. */
        val annotatedScanCount: Int,
    )

    fun analyze(): Analysis {
        val cache = IdentityCache()
        val pageContents = HashMap<Int, ByteArray>()
        val runs = mutableListOf<WatermarkCore.Run>()
        val annotationPages = HashSet<Int>()
        var annotations = 0
        for (index in 0 until doc.pageCount) {
            val page = doc.getPage(index) ?: continue
            val bytes = PdfCleaner.readContents(page)
            pageContents[index] = bytes
            val resources = PdfObjectUtils.getDictEntry(page, "Resources")
            runs += WatermarkDetector(bytes, resources, index + 1, cache).detectWatermarks()
            val found = PdfObjectUtils.getArrayEntry(page, "Annots")?.items
                ?.count { it is PdfDictionary && isWatermarkAnnotation(it) } ?: 0
            if (found > 0) {
                annotations += found
                annotationPages.add(index)
            }
        }
        val contents = HashMap<Int, ByteArray>()
        val removed = WatermarkCore.selectWatermarks(runs, doc.pageCount)
        for ((pageNumber, pageRuns) in removed.groupBy { it.pageNumber }) {
            val index = pageNumber - 1
            val bytes = pageContents[index] ?: continue
            contents[index] = PdfCleaner.blankRanges(pageRuns.flatMap { it.sequences }, bytes)
        }
        return Analysis(
            contents = contents,
            dropsAnnotation = ::isWatermarkAnnotation,
            removedCount = removed.size + annotations,
            annotatedScanCount = annotationPages.count { it !in contents },
        )
    }

    private fun isWatermarkAnnotation(annotation: PdfDictionary): Boolean =
        PdfObjectUtils.getNameEntry(annotation, "Subtype") == "Watermark"
}
