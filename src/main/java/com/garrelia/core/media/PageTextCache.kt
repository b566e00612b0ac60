package com.garrelia.core.media

import com.garrelia.core.epub.Book
import com.garrelia.core.epub.EpubPaths
import com.garrelia.core.markup.PageRect
import com.garrelia.core.notes.HtmlTextExtractor
import com.garrelia.core.reader.PageWordBox
import com.garrelia.core.reader.SpokenPiece
import com.garrelia.core.reader.TessDataManager
import com.garrelia.core.reader.TextRange
import com.garrelia.core.reader.TextSegmenter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.min

/**
 * Per-page text for read-aloud playback, backed either by a [Book] (one page per spine item)
 * or by a [PlaybackSource] whose image-only pages are recognized with OCR. Loaded pages are
 * kept in a small window around the most recently loaded one.
 */
class PageTextCache private constructor(
    private val book: Book?,
    private val source: PlaybackSource?,
    private val titles: List<String>,
    private val cacheKey: String?,
    /** Where recognized pages are persisted; null disables persistence. */
    private val cacheDir: File?,
) {
    constructor(book: Book, titles: List<String>, cacheKey: String? = null) :
        this(book, null, titles, cacheKey, null)

    class PageData(
        val text: String,
        val wordStarts: List<Int> = emptyList(),
        val runs: List<TextRange> = emptyList(),
        /** How [layout] splits the text. */
        private val wrapMode: TextSegmenter.SegmentMode = TextSegmenter.SegmentMode.spaces,
        /** Text recognized from a scanned page; [boxes] place its words on the page. */
        val boxed: Boolean = false,
        val boxes: List<PageWordBox> = emptyList(),
    ) {
        /** Splits the text into spoken pieces. */
        fun layout(lang: String?, finalTail: Boolean = false): List<SpokenPiece> =
            TextSegmenter.segment(text, wordStarts, lang, finalTail, runs, wrapMode)
    }

    private val pageCache = HashMap<Int, PageData>()
    private val anchors = HashMap<String, String>()
    private val lock = Any()

    /** Number of pages: spine items for a book, tracks for a source. */
    val pageCount: Int

    /** Language key used for segmentation and the OCR cache: the given key, else the one
     *  detected from the opening pages' text. While it is unresolved, the first recognized
     *  page sets it. */
    @Volatile
    var resolvedKey: String?
        private set

    @Volatile
    private var digest: String?

    @Volatile
    private var exhausted = false

    /**
     * pageCache, anchors and lock are declared above this block so they already exist when
     * loadPage runs here. Moved below it, they would still be null during construction.
     */
    init {
        pageCount = book?.spine?.size ?: source?.trackCount ?: 0
        // TOC entries without a fragment supply titles for spine items that have none.
        book?.toc?.forEach { entry ->
            if (entry.fragment == null)
                anchors.putIfAbsent(EpubPaths.normalizePath(entry.path).lowercase(), entry.title)
        }
        // Detect the language from the opening pages' text.
        val sample = StringBuilder()
        if (book != null) {
            for (i in 0 until min(pageCount, 12)) {
                // The length is checked before each append, so the sample can run past 3000 by one
                // page's text.
                if (sample.length >= 3000) break
                sample.append(loadPage(i).text).append('\n')
            }
        } else if (source != null) {
            // Source pages sample only the note text, so construction never starts a recognition.
            for (i in 0 until min(pageCount, 6)) {
                if (sample.length >= 3000) break
                // A note that fails to load counts as empty text.
                val note = runCatching { source?.getNote(i)?.text.orEmpty() }.getOrDefault("")
                sample.append(note).append('\n')
            }
        }
        digest = TextSegmenter.detectLanguage(titles, sample.toString())
        resolvedKey = cacheKey ?: digest
    }

    /** Whether pages come from a [PlaybackSource] rather than a book. */
    fun isPaged(): Boolean = source != null

    /** The spine item's title, falling back to the TOC entry for its path; null for sources. */
    fun getPageText(index: Int): String? {
        val b = book ?: return null
        val chapter = b.spine?.getOrNull(index) ?: return null
        return chapter.title ?: anchors[EpubPaths.normalizePath(chapter.path).lowercase()]
    }

    /** Section marks inside a spine item: TOC fragment entries for its path resolved to
     *  character offsets. Empty for sources. */
    fun getMarks(index: Int): List<AudiobookSync.TextChapter.Mark> {
        val b = book ?: return emptyList()
        val chapter = b.spine.getOrNull(index) ?: return emptyList()
        val path = EpubPaths.normalizePath(chapter.path).lowercase()
        val entries = b.toc.filter {
            it.fragment != null && EpubPaths.normalizePath(it.path).lowercase() == path
        }
        if (entries.isEmpty()) return emptyList()
        val item = b.getResource(chapter.path)?.decodeText() ?: return emptyList()
        return entries.mapNotNull { entry ->
            val fragment = entry.fragment ?: return@mapNotNull null
            HtmlTextExtractor.findElementOffset(fragment, item)?.let {
                AudiobookSync.TextChapter.Mark(entry.title, it)
            }
        }
    }

    /** The spine item's path; null for sources. */
    fun getPageKey(index: Int): String? = book?.spine?.getOrNull(index)?.path

    /** The page's text length. For a source this is the note's text length, without running
     *  a recognition. */
    fun getPageLength(index: Int): Int {
        val s = source ?: return loadPage(index).text.length
        val note = runCatching { s.getNote(index).text }.getOrDefault("")
        // An image-only page gets a fixed estimate, since its text only comes from OCR.
        return if (note.any { it.isLetterOrDigit() }) note.length else 1500
    }

    /**
     * Loads one page's text. When more than 24 pages are cached, those more than 8 pages
     * away from this one are dropped.
     */
    fun loadPage(index: Int): PageData {
        // The lock covers only the lookup and the store, not the load. Two threads may both build
        // the same page, and the later store wins.
        synchronized(lock) { pageCache[index]?.let { return it } }
        var cacheable = true
        val page = if (source != null) {
            loadFromSource(source, index) { cacheable = false }
        } else {
            val chapter = book?.spine?.getOrNull(index)
            val res = if (book != null && chapter != null) book.getResource(chapter.path) else null
            if (res != null) {
                val parsed = HtmlTextExtractor.parseMarked(res.decodeText())
                PageData(parsed.text, parsed.breaks, parsed.readings)
            } else {
                PageData("")
            }
        }
        // A page whose recognition could not run is not cached, so a later load retries it.
        if (cacheable) {
            synchronized(lock) {
                pageCache[index] = page
                if (pageCache.size > 24) {
                    // Only pages within 8 of this index survive. For index 30 that is 22 to 38, at
                    // most 17 entries, and the page just stored is always kept.
                    for (k in pageCache.keys.filter { abs(it - index) > 8 }) pageCache.remove(k)
                }
            }
        }
        return page
    }

    /**
     * Highlight rectangles (fractions of the page's dimensions) covering [length] chars from
     * [start] of a source page, merged; empty for book pages. Loads the page like [loadPage].
     */
    fun getHighlightRects(index: Int, start: Int, length: Int): List<PageRect> {
        val s = source ?: return emptyList()
        if (length <= 0) return emptyList()
        val page = loadPage(index)
        val end = start + length
        if (page.boxed) {
            // Offsets are half-open. A box at offset 10 with length 5 covers 10 to 14, so a range
            // starting at 15 skips it.
            val overlap = page.boxes.filter { it.offset < end && it.offset + it.length > start }
            return TessDataManager.mergeAdjacentBoxes(overlap.map { it.toRect() })
        }
        if (end > page.text.length) return emptyList()
        val (pageWidth, pageHeight) = s.getTimeRange(index)
        // Non-positive dimensions return early, so the divisions below never divide by zero.
        if (pageWidth <= 0 || pageHeight <= 0) return emptyList()
        val note = runCatching { s.getNote(index) }.getOrNull() ?: return emptyList()
        val boxes = note.boxesAndCounts(start, end).first
            .filter { it.width > 0 && it.height > 0 } // a blank entry maps to nothing worth drawing
        return TessDataManager.mergeAdjacentBoxes(boxes.map {
            // Coordinates become fractions of the page size. For example, minX 150 on a width of
            // 600 gives 0.25.
            PageRect(it.minX / pageWidth, it.minY / pageHeight, it.maxX / pageWidth, it.maxY / pageHeight)
        })
    }

    private fun loadFromSource(s: PlaybackSource, index: Int, onMiss: () -> Unit): PageData {
        // An out-of-range index yields an empty page, and that page is cached because onMiss is
        // not called.
        if (index !in 0 until s.trackCount) return PageData("")
        // Pages with real text use the source's note; image-only pages are recognized. A
        // recognition that could not run counts as a miss, so the page is not cached.
        val note = runCatching { s.getNote(index).text }.getOrDefault("")
        if (note.any { it.isLetterOrDigit() }) {
            return PageData(note, wrapMode = TextSegmenter.SegmentMode.lines)
        }
        val page = loadOrCompute(s, index)
        if (page == null) {
            onMiss()
            // The page is empty but marked boxed, so highlights go through the box path and find
            // nothing.
            return PageData("", boxed = true)
        }
        return PageData(page.text, boxed = true, boxes = page.boxes)
    }

    /** Lets source pages whose recognition was unavailable be tried again. */
    fun resetExhausted() {
        exhausted = false
    }

    /** Recognizes an image-only page, reusing the result persisted under [cacheDir] when
     *  present. Null when recognition is unavailable; later attempts are then skipped until
     *  [resetExhausted]. */
    private fun loadOrCompute(s: PlaybackSource, index: Int): TessDataManager.Page? {
        val key = resolvedKey
        val dir = cacheDir
        // The key is read once at the start. A page recognized while the key is unresolved is
        // named with "auto" even if this recognition then sets the key, so later lookups under the
        // new key will not find it. For example, page 3 without a key becomes "3-auto" followed by
        // the label and ".txt".
        val file = dir?.let { File(it, "$index-${key ?: "auto"}${s.label}.txt") }
        val boxesFile = file?.let { File(it.parentFile, it.name.removeSuffix(".txt") + ".boxes.json") }
        // Both files must exist and decode. Otherwise the page is recognized again, and the new
        // result overwrites both files.
        if (file != null && boxesFile != null && file.isFile && boxesFile.isFile) {
            val text = runCatching { file.readText() }.getOrNull()
            val boxes = runCatching {
                json.decodeFromString(ListSerializer(PageWordBox.serializer()), boxesFile.readText())
            }.getOrNull()
            if (text != null && boxes != null) {
                // A cached page can still settle an unresolved key.
                setKey(text)
                return TessDataManager.Page(text, boxes)
            }
        }
        // This runs after the disk lookup, so persisted pages still load while recognition is
        // unavailable.
        if (exhausted) return null
        val streams = runCatching { s.search(index, key) }.getOrNull()
        if (streams == null) {
            exhausted = true  // recognition unavailable; skip until reset
            return null
        }
        // Without a key, detect the language from the recognized text.
        val sampleKey = key
            ?: TextSegmenter.detectLanguage(titles, streams.joinToString(" ") { it.text })
        val page = TessDataManager.buildPage(streams, sampleKey)
        // An empty recognized text leaves the key unresolved, so a later page can still set it.
        setKey(page.text, sampleKey)
        // Write failures are ignored. The page is still returned and cached in memory.
        if (file != null && boxesFile != null) runCatching {
            file.parentFile.mkdirs()
            file.writeText(page.text)
            boxesFile.writeText(json.encodeToString(ListSerializer(PageWordBox.serializer()), page.boxes))
        }
        return page
    }

    /** The first text to set the key wins; later pages never change it. An explicit key or an
     *  empty text leaves the key unchanged. */
    private fun setKey(text: String, recognizedKey: String? = null) {
        synchronized(lock) {
            // With an explicit key, resolvedKey was already set in init, so both checks keep the
            // key fixed.
            if (resolvedKey != null || cacheKey != null) return
            if (text.isEmpty()) return
            val resolved = recognizedKey ?: TextSegmenter.detectLanguage(titles, text)
            digest = resolved
            resolvedKey = resolved
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Creates a cache over a [PlaybackSource] whose recognized pages persist in [cacheDir]. */
        fun create(source: PlaybackSource, titles: List<String>, cacheKey: String?, cacheDir: File?) =
            PageTextCache(null, source, titles, cacheKey, cacheDir)

        /** The OCR folder for [audioFile] under [root], named from a hash of the file's name
         *  and size so it is identified without reading it. */
        fun cacheDirFor(root: File, audioFile: File): File {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${audioFile.name}|${audioFile.length()}".toByteArray())
            // The first 10 digest bytes give 20 hex characters. Files with the same name and size
            // share one folder.
            val id = "v2-" + digest.take(10).joinToString("") { "%02x".format(it) }
            return File(File(root, "ReadAloud"), id)
        }
    }
}
