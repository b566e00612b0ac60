/*
 * Recognises the words of a page image with Tesseract and returns them as text runs whose boxes
 * are fractions of the image size. The image is encoded to PNG once. It is read in automatic
 * layout mode with the languages not ending in "_vert". If any "_vert" languages exist, it is read
 * again in vertical-block mode, and the pass with the higher mean confidence wins. Each pass walks
 * the result symbol by symbol, builds one run per text line and groups the runs with
 * TessDataManager. Engine instances, the cache and meanConfidence are shared, so every engine call
 * runs under one lock.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.markup.PageRect
import com.garrelia.core.reader.StyledText
import com.garrelia.core.reader.TessDataManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.bytedeco.javacpp.IntPointer
import org.bytedeco.leptonica.global.leptonica
import org.bytedeco.tesseract.TessBaseAPI
import org.bytedeco.tesseract.global.tesseract

/**
 * Recognises the text of a scanned page in [image] with Tesseract into runs with
 * page-fraction bounding boxes.
 *
 * Each text line becomes one run; its symbols are kept as parts with their boxes.
 */
public object TesseractOcr {

    @Volatile
    public var recognizerOverride: ((BufferedImage, bookLanguage: String) -> List<StyledText>)? = null

    /**
     * Carries a localized message; thrown when the language files cannot be fetched, the engine
     * fails to initialise, the PNG cannot be decoded or recognition fails.
     */
    public class OcrException(message: String) : Exception(message)

    public fun recognize(image: BufferedImage, bookLanguage: String): List<StyledText> {
        recognizerOverride?.let { override -> return override(image, bookLanguage) }

        val tessLangs = TessDataManager.tessLanguagesFor(bookLanguage)
        /**
         * A fetch failure becomes an OcrException with a localized message; the cause is not
         * attached.
         */
        val dataPath = try {
            TessDataManager.ensureTessData(tessdataDir, tessLangs)
        } catch (e: TessDataManager.TessFileFetchException) {
            throw OcrException(
                localized(
                    "The words of this scanned page could not be read: the text recognition files for " +
                        "its language could not be fetched.",
                ),
            )
        }

        /**
         * The PNG bytes are shared by both passes; leptonica decodes them again inside
         * collectWords for each pass.
         */
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

        val horizontalLangs = tessLangs.filterNot { it.endsWith("_vert") }
        val verticalLangs = tessLangs.filter { it.endsWith("_vert") }

        // Mutex protects TessBaseAPI cache from concurrent access.
        synchronized(lock) {
            val horizontalResult = recognizeWithMode(
                dataPath = dataPath,
                language = horizontalLangs.joinToString("+"),
                pageSegMode = tesseract.PSM_AUTO,
                png = png,
                widthPt = image.width.toDouble(),
                heightPt = image.height.toDouble(),
            )

            if (verticalLangs.isNotEmpty()) {
                val verticalResult = recognizeWithMode(
                    dataPath = dataPath,
                    language = verticalLangs.joinToString("+"),
                    pageSegMode = tesseract.PSM_SINGLE_BLOCK_VERT_TEXT,
                    png = png,
                    widthPt = image.width.toDouble(),
                    heightPt = image.height.toDouble(),
                )
                // Strictly greater, so a tie keeps the horizontal reading: horizontal 72 against
                // vertical 72 returns horizontal, vertical 80 returns vertical.
                if (verticalResult.second > horizontalResult.second) {
                    return verticalResult.first
                }
            }
            return horizontalResult.first
        }
    }

    private var tessdataDir: File = File(AppDirectories.dataDir, "Tessdata")

    // Caches TessBaseAPI instances per language combination, at most 2 entries.
    private val apiCache: LinkedHashMap<String, TessBaseAPI> = LinkedHashMap()
    /**
     * Guards apiCache, meanConfidence and the cached engines, none of which are safe to share
     * across threads.
     */
    private val lock = Any()

    /**
     * Lookups do not reorder the LinkedHashMap, so eviction removes the earliest inserted entry,
     * not the least recently used one. Eviction happens before Init, so a failed Init still frees
     * a slot and then returns null without caching anything.
     */
    private fun getApi(dataPath: File, language: String): TessBaseAPI? {
        val cached = apiCache[language]
        if (cached != null) return cached

        // Evict oldest if cache is full
        while (apiCache.size >= 2) {
            val oldest = apiCache.keys.first()
            apiCache.remove(oldest)?.let { api ->
                api.End()
                api.close()
            }
        }

        val api = TessBaseAPI()
        // Tesseract's Init returns 0 on success; any other value means the data for this language
        // string could not be loaded.
        val rc = api.Init(dataPath.absolutePath, language)
        if (rc != 0) {
            api.close()
            return null
        }
        apiCache[language] = api
        return api
    }

    /**
     * Pairs the runs with meanConfidence, which collectWords has just written; the pair is only
     * consistent because the caller holds the lock across both calls.
     */
    private fun recognizeWithMode(
        dataPath: File,
        language: String,
        pageSegMode: Int,
        png: ByteArray,
        widthPt: Double,
        heightPt: Double,
    ): Pair<List<StyledText>, Int> {
        val api = getApi(dataPath, language)
            ?: throw OcrException(localized("The words of this scanned page could not be read."))

        // Set on each call because a cached instance keeps the segmentation mode from its previous
        // use.
        api.SetPageSegMode(pageSegMode)

        val runs = collectWords(api, png, widthPt, heightPt)
        return runs to meanConfidence
    }

    /**
     * Written by collectWords after each successful pass; set to 0 when the pass produced no runs.
     */
    private var meanConfidence: Int = 0

    /**
     * Per-line accumulator. wordBox holds the Tesseract text-line box. lineBox is the union of
     * valid symbol boxes. invalid marks a line with any zero-size symbol, so flushLine falls back
     * to wordBox and drops the parts.
     */
    private class LineState {
        val text = StringBuilder()
        var parts = mutableListOf<Pair<String, PageRect>>()
        var wordBox: PageRect? = null
        var lineBox: PageRect? = null
        var invalid = false
    }

    private fun collectWords(
        api: TessBaseAPI,
        png: ByteArray,
        widthPt: Double,
        heightPt: Double,
    ): List<StyledText> {
        // A decode failure surfaces as an OcrException before any engine state is touched.
        val pix = leptonica.pixReadMem(png, png.size.toLong())
            ?: throw OcrException(localized("The words of this scanned page could not be read."))

        try {
            api.SetImage(pix)
            val rc = api.Recognize(null)
            if (rc != 0) throw OcrException(localized("The words of this scanned page could not be read."))

            val runs = mutableListOf<StyledText>()
            val iterator = api.GetIterator() ?: return runs

            // Line state
            var lineState = LineState()

            val left = IntPointer(1L)
            val top = IntPointer(1L)
            val right = IntPointer(1L)
            val bottom = IntPointer(1L)

            try {
                // The iterator starts on the first symbol, so the body runs before the first Next
                // call.
                do {
                    // Check if we've moved to a new line
                    if (iterator.IsAtBeginningOf(tesseract.RIL_TEXTLINE)) {
                        // Flush previous line
                        flushLine(lineState, runs)
                        // The previous line was flushed just above; a fresh state keeps parts and
                        // boxes from leaking into the next line.
                        lineState = LineState()

                        // Track line bounding box
                        val lOk = iterator.BoundingBox(tesseract.RIL_TEXTLINE, left, top, right, bottom)
                        if (lOk) {
                            val lineBox = toBox(left, widthPt, top, heightPt, right, bottom)
                            lineState.wordBox = lineBox
                        }
                    }

                    // Get symbol
                    val symbolPtr = iterator.GetUTF8Text(tesseract.RIL_SYMBOL) ?: continue
                    // The text is copied into a Kotlin string before the native buffer is freed.
                    val symbol = symbolPtr.getString("UTF-8").trim()
                    symbolPtr.deallocate()
                    if (symbol.isEmpty()) continue

                    // BoundingBox writes pixel coordinates into the four shared IntPointers, which
                    // toBox then reads.
                    val bounds = iterator.BoundingBox(tesseract.RIL_SYMBOL, left, top, right, bottom)
                    if (!bounds) continue

                    val box = toBox(left, widthPt, top, heightPt, right, bottom)

                    val atWordStart = iterator.IsAtBeginningOf(tesseract.RIL_WORD)

                    // Insert a space at a word start unless both neighbouring characters are CJK or Thai
                    if (atWordStart && lineState.text.isNotEmpty()) {
                        val lastChar = lineState.text.last()
                        val firstChar = symbol.first()
                        if (!isCjkOrThai(lastChar) || !isCjkOrThai(firstChar)) {
                            lineState.text.append(' ')
                        }
                    }

                    lineState.text.append(symbol)

                    // Zero-width or zero-height symbols still count toward the text but never
                    // enter parts or the union.
                    if (isValidBox(box)) {
                        lineState.parts.add(symbol to box)
                        lineState.lineBox = lineState.lineBox?.union(box) ?: box
                    } else {
                        lineState.invalid = true
                    }
                } while (iterator.Next(tesseract.RIL_SYMBOL))

                // Flush last line
                flushLine(lineState, runs)

                // MeanTextConf is queried only when at least one run survived flushing.
                meanConfidence = if (runs.isNotEmpty()) {
                    api.MeanTextConf()
                } else {
                    0
                }
            } finally {
                // Native iterator and pointer memory is released even if an exception escapes the
                // loop.
                iterator.close()
                left.close()
                top.close()
                right.close()
                bottom.close()
            }

            return TessDataManager.groupIntoLines(runs)
        } finally {
            // Clear drops the image and results but keeps the engine initialised, so the cached
            // instance can be reused.
            api.Clear()
            leptonica.pixDestroy(pix)
        }
    }

    /**
     * Decides only whether a word boundary gets a space. It covers kana, CJK ideographs and their
     * compatibility forms, Thai, full-width forms and CJK punctuation.
     */
    private fun isCjkOrThai(c: Char): Boolean {
        // CJK ranges
        if (c in '\u3040'..'\u30ff') return true  // Hiragana, Katakana
        if (c in '\u3400'..'\u9fff') return true  // CJK Unified Ideographs + Extension A
        if (c in '\uf900'..'\ufaff') return true  // CJK Compatibility Ideographs
        // Thai ranges
        if (c in '\u0e00'..'\u0e7f') return true  // Thai block
        // Full-width forms
        if (c in '\uff00'..'\uffef') return true
        // CJK punctuation
        if (c in '\u3000'..'\u303f') return true
        return false
    }

    private fun isValidBox(box: PageRect): Boolean {
        return box.width > 0.0 && box.height > 0.0
    }

    /**
     * A line whose trimmed text is empty, or whose chosen box is missing or zero-sized, is
     * dropped. An invalid line yields a run with text and box only, without per-symbol parts.
     */
    private fun flushLine(lineState: LineState, runs: MutableList<StyledText>) {
        val text = lineState.text.toString().trim()
        val box = if (lineState.invalid) lineState.wordBox else lineState.lineBox
        if (text.isNotEmpty() && box != null && isValidBox(box)) {
            val run = if (lineState.invalid) {
                StyledText(text, box)
            } else {
                StyledText.create(text, box, lineState.parts)
            }
            runs += run
        }
    }

    /**
     * Divides pixel coordinates by the image's pixel size, despite the Pt names. For example, left
     * 200 on a 1000-pixel-wide image gives 0.2.
     */
    private fun toBox(
        left: IntPointer,
        widthPt: Double,
        top: IntPointer,
        heightPt: Double,
        right: IntPointer,
        bottom: IntPointer,
    ): PageRect = PageRect(
        left.get().toDouble() / widthPt,
        top.get().toDouble() / heightPt,
        right.get().toDouble() / widthPt,
        bottom.get().toDouble() / heightPt,
    )
}
