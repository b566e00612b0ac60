/*
 * Loads chapter text for books through the page source, caches it, and uses it to line up passages
 * between two books. Page loads fill a cache keyed by book id, and the other caches build on it:
 * languages per book, sentence splits and segments per chapter, sorted sentences per book, and
 * alignments per query. loadBookPages and searchCached keep the in-flight work in pending maps, so
 * concurrent callers asking for the same key wait on one Deferred. search finds a single anchor
 * for one passage. runSearch aligns a batch of 20 segments with a window of target pages that
 * grows as needed, and can move that window to a better-matching chapter.
 */
package com.garrelia.core.reader

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Loads and caches chapter text for books, together with their languages, sentence splits
 * and cross-book alignments.
 *
 * This owner handles page caching, language detection, sentence splitting, anchor
 * finding, and cross-book text search.
 */
class ParallelTextLoader(
    private val pageSource: ReaderSource,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * match is the found place in the target's frame; excerpt holds at most 80 characters of the
     * found sentence; textLength is the sentence's full length before that cut.
     */
    class SearchResult(
        val match: ChapterPlace,
        val excerpt: JumpTarget,
        val textLength: Int,
    )

    // ============================== Page cache ==============================

    private val pageCache = mutableMapOf<String, MutableMap<Int, ChapterText>>()
    /**
     * Ids of reflowing books whose full load succeeded; only these are served straight from
     * pageCache by loadBookPages.
     */
    private val loadedKeys = mutableSetOf<String>()
    /**
     * Full-book loads in progress; each entry removes itself when it finishes, fails or is
     * cancelled.
     */
    private val pendingPages = mutableMapOf<String, Deferred<Map<Int, ChapterText>>>()

    // ============================== Sentence cache ==============================

    private val sentenceCache = mutableMapOf<String, MutableMap<Int, ParallelText.SentenceList>>()

    // ============================== Language cache ==============================

    private val translations = mutableMapOf<String, String>()

    // ============================== Segment cache ==============================

    private val segmentCache = mutableMapOf<String, List<ParallelText.Piece>>()

    // ============================== Search caches ==============================

    private val searchCache = mutableMapOf<String, ParallelText.Alignment?>()
    /**
     * Alignments in progress; searchCache also stores null results, which is why lookups test
     * containsKey.
     */
    private val pendingSearches = mutableMapOf<String, Deferred<ParallelText.Alignment?>>()
    /**
     * Per-book sentence lists built by findMatches; null outcomes are not stored, so they are
     * retried.
     */
    private val matchCache = mutableMapOf<String, List<ParallelText.FollowerSentence>>()

    // ============================== Page loading ==============================

    internal suspend fun loadPages(book: BookInfo, indices: List<Int>?): Map<Int, ChapterText> {
        /**
         * Any failure other than cancellation yields an empty map; cancellation is rethrown so the
         * caller's coroutine still stops.
         */
        return try {
            pageSource.loadChapters(book, indices)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Order matters: a finished load is served from the cache, a running one is joined, and
     * non-reflowing books never start a full load here.
     */
    suspend fun loadBookPages(book: BookInfo): Map<Int, ChapterText> {
        if (book.id in loadedKeys && book.reflows) return pageCache[book.id] ?: emptyMap()
        // Dedup concurrent loads: if a load is already in flight, join it.
        pendingPages[book.id]?.let { return it.await() }
        // Non-reflowing books only get the pages cached so far.
        if (!book.reflows) return pageCache[book.id] ?: emptyMap()
        // LAZY means the body runs only at await, after the Deferred is registered in
        // pendingPages, so a second caller arriving in between finds and joins it.
        val deferred = scope.async(start = CoroutineStart.LAZY) {
            val map = try {
                withContext(dispatcher) {
                    pageSource.loadChapters(book, null)
                }
            } catch (e: CancellationException) {
                pendingPages.remove(book.id)
                throw e
            } catch (_: Exception) {
                // A failed load is not cached, so a later call tries again.
                pendingPages.remove(book.id)
                return@async emptyMap<Int, ChapterText>()
            }
            // Stored as a mutable copy so that loadMissingPages and findMatches can add pages
            // later.
            pageCache[book.id] = map.toMutableMap()
            loadedKeys.add(book.id)
            pendingPages.remove(book.id)
            map
        }
        pendingPages[book.id] = deferred
        return deferred.await()
    }

    /**
     * Returns only requested pages that are cached or could be loaded. For example, with indices
     * [-1, 0, 1] and page 0 already cached, only page 1 is fetched, and the result holds pages 0
     * and 1 if page 1 loads.
     */
    suspend fun loadMissingPages(
        indices: List<Int>,
        book: BookInfo,
    ): Map<Int, ChapterText> {
        if (book.reflows) {
            return loadBookPages(book).filterKeys { it in indices }
        } else {
            // Only load the pages we actually need, not the whole book
            val missing = indices.filter { it >= 0 && pageCache[book.id]?.containsKey(it) != true }
            if (missing.isNotEmpty()) {
                val loaded = withContext(dispatcher) { loadPages(book, missing) }
                pageCache.getOrPut(book.id) { mutableMapOf() }.putAll(loaded)
            }
        }
        val cache = pageCache[book.id] ?: return emptyMap()
        return cache.filterKeys { it in indices }
    }

    /**
     * book.language wins over detection, and sampleText matters only on the first successful
     * lookup; a null result is not cached, so a later call can try another sample.
     */
    private fun getTextLanguage(book: BookInfo, sampleText: String): String? {
        translations[book.id]?.let { return it }
        val language = book.language ?: ParallelText.detectLanguage(sampleText)
        if (language != null) translations[book.id] = language
        return language
    }

    private suspend fun loadSentence(
        index: Int,
        book: BookInfo,
        chapter: ChapterText,
        language: String?,
    ): ParallelText.SentenceList {
        // Cached by chapter index; a later call with a different language gets the list built with
        // the first one.
        sentenceCache[book.id]?.get(index)?.let { return it }
        val sentences = withContext(dispatcher) {
            ParallelText.SentenceList(chapter.text, language, chapter.breaks)
        }
        sentenceCache.getOrPut(book.id) { mutableMapOf() }[index] = sentences
        return sentences
    }

    /**
     * Reads the cache only and never loads; null when the page is absent.
     */
    fun getTranslation(index: Int, book: BookInfo): String? {
        return pageCache[book.id]?.get(index)?.path
    }

    fun getText(index: Int, book: BookInfo): String? {
        return pageCache[book.id]?.get(index)?.text
    }

    /**
     * 0 when the page is not cached.
     */
    fun getTextLength(index: Int, book: BookInfo): Int {
        return pageCache[book.id]?.get(index)?.text?.length ?: 0
    }

    // ============================== Segments ==============================

    suspend fun getSegments(chapter: Int, book: BookInfo): List<ParallelText.Piece> {
        val key = "${book.id}|$chapter"
        segmentCache[key]?.let { return it }
        // An unloadable chapter gives an empty list that is not cached.
        val page = loadMissingPages(listOf(chapter), book)[chapter] ?: return emptyList()
        val language = getTextLanguage(book, page.text)
        val result = withContext(dispatcher) {
            NonBlankLinesLambda(page, language).invokeWith(this)
        }
        segmentCache[key] = result
        return result
    }

    suspend fun findSegmentIndex(offset: Int, chapter: Int, book: BookInfo): Int {
        val segments = getSegments(chapter, book)
        // The last segment starting at or before offset, or 0 when offset precedes every segment,
        // divided by the 20-segment batch size that runSearch uses. Segment 45 gives batch 2,
        // which covers segments 40 to 59.
        val idx = segments.indexOfLast { it.offset <= offset }.coerceAtLeast(0)
        return idx / 20
    }

    // ============================== Cross-book search ==============================

    private suspend fun findMatches(book: BookInfo, targetLang: String?): List<ParallelText.FollowerSentence>? {
        matchCache[book.id]?.let { return it }
        val pages = if (book.reflows) {
            loadBookPages(book)
        } else {
            // Pages without letters are dropped; give up when they make up half the book or more.
            val byText = withContext(dispatcher) { loadPages(book, null) }
            val split = byText.filterValues { it.text.any(Char::isLetter) }
            // Example: 10 pages with 5 holding letters gives 10 <= 10, so null.
            if (split.size * 2 <= byText.size) return null
            // Adds only pages not yet cached, so existing cached entries are kept.
            pageCache.getOrPut(book.id) { mutableMapOf() }.putAll(split.filterKeys { it !in pageCache[book.id].orEmpty() })
            split
        }
        // No pages gives null, and nothing is cached.
        if (pages.isEmpty()) return null
        val result = withContext(dispatcher) {
            SortedChapterHitsLambda(pages, targetLang).invokeWith(this)
        }
        matchCache[book.id] = result
        return result
    }

    /**
     * Loads the target pages around [uncertain], extending forward until the pages from
     * [uncertain] on hold about 3/2 of [total] characters or the page limit is reached.
     */
    private suspend fun collectPages(
        book: BookInfo,
        uncertain: Int,
        total: Int,
    ): Pair<List<Int>, Map<Int, ChapterText>> {
        // The window holds offsets relative to uncertain: one page each way for reflowing books,
        // two for others.
        val window = if (book.reflows) listOf(-1, 0, 1) else listOf(-2, -1, 0, 1, 2)
        val offsets = window.toMutableList()
        val pages = loadMissingPages(offsets.map { uncertain + it }, book).toMutableMap()
        while (true) {
            val collected = pages.filterKeys { it >= uncertain }.values.sumOf { it.text.length }
            // Integer math: total 1000 needs 1500 characters. The initial 3 or 5 offsets count
            // toward the 12 or 60 limit.
            if (collected >= total * 3 / 2 || offsets.size >= if (book.reflows) 12 else 60) break
            // Extends one page past the last offset and stops at the first page that cannot be
            // loaded.
            val page = loadMissingPages(listOf(uncertain + offsets.last() + 1), book)[uncertain + offsets.last() + 1] ?: break
            offsets.add(offsets.last() + 1)
            pages[uncertain + offsets.last()] = page
        }
        return offsets to pages
    }

    /**
     * Finds [place]'s passage's match in [target] at [ref]: a [SearchResult] in [ref]'s frame,
     * or null when nothing confidently aligns. [wide] searches the whole of [target], whose length
     * [ref] does not know yet.
     */
    suspend fun search(
        book: BookInfo,
        place: ChapterPlace,
        limit: Int?,
        target: BookInfo,
        ref: ChapterPlace,
        wide: Boolean = false,
        matcher: suspend (String, String, String) -> String?,
    ): SearchResult? {
        // The source chapter must be loadable, or there is nothing to search for.
        val source = loadMissingPages(listOf(place.chapter), book)[place.chapter] ?: return null
        // Without limit, the offset is the fraction through the page, e.g. 0.25 of 4000 characters
        // gives 1000. A limit is where the page shown starts: its passage is the first sentence
        // that begins there or after, not the one the page opens in the middle of.
        val marker = limit?.let { top -> ParallelText.splitSentences(source.text, null, source.breaks).firstOrNull { it.offset >= top && it.text.isNotBlank() }?.offset ?: top }
            ?: ((place.through * source.text.length).toInt())
        // Null when the source page is empty or yields no sentence.
        val needle = buildExcerpt(source.text, marker, source.breaks) ?: return null
        val every = if (wide) withContext(dispatcher) { loadPages(target, null) } else null
        // In wide mode every loaded target chapter becomes a delta from ref.chapter, sorted by
        // distance. Otherwise the fixed window tries delta 0 first.
        val window = every?.keys?.map { it - ref.chapter }?.sortedBy { abs(it) } ?: if (target.reflows) listOf(0, -1, 1) else listOf(0, -1, 1, -2, 2)
        val pages = every ?: loadMissingPages(window.map { ref.chapter + it }, target)
        val sourceLanguage = getTextLanguage(book, source.text)
        // The target language is detected from the window pages' text joined together, unless it
        // is already known.
        val targetLanguage = getTextLanguage(target, window.mapNotNull { pages[ref.chapter + it]?.text }.joinToString(" "))
        // Only ask the matcher for a seed when both languages are known and differ.
        val seed = if (sourceLanguage == null || targetLanguage == null || sourceLanguage == targetLanguage) {
            null
        } else {
            matcher(needle, sourceLanguage, targetLanguage)
        }
        var best: Triple<Int, ParallelText.Found, ChapterText>? = null
        for (delta in window) {
            val page = pages[ref.chapter + delta] ?: continue
            val expected = when {
                // The expected position is the point nearest ref: its fraction on ref's chapter,
                // the end of earlier pages, the start of later ones.
                delta == 0 -> (ref.through * page.text.length).toInt()
                delta < 0 -> page.text.length
                else -> 0
            }
            val found = ParallelText.findAnchor(
                leaderText = needle,
                leaderTranslated = seed,
                followerList = loadSentence(ref.chapter + delta, target, page, targetLanguage),
                offset = expected,
                maxDist = page.text.length.coerceAtLeast(1),
                lang = targetLanguage,
            ) ?: continue
            // Matches on neighbouring pages count for less.
            val discounted = if (delta == 0) found else found.copy(score = found.score * 0.8)
            // Strict > keeps the earlier delta on ties, and scores of 0 or below never win. A
            // neighbour's 0.9 becomes 0.72 and loses to 0.75 on ref's chapter.
            if (discounted.score > (best?.second?.score ?: 0.0)) best = Triple(ref.chapter + delta, discounted, page)
        }
        val (chapter, found, page) = best ?: return null
        val length = page.text.length.coerceAtLeast(1)
        // Found offset as a fraction of the page, with length at least 1 so the division is
        // defined.
        val through = found.offset.toDouble() / length
        val display = buildExcerpt(page.text, found.offset, page.breaks, wide = false).orEmpty()
        // The chapter count is the number of loaded target chapters in wide mode, otherwise ref's
        // own count.
        return SearchResult(
            ChapterPlace(chapter, every?.size ?: ref.count, through),
            JumpTarget(chapter, page.path, found.offset, display.take(80)),
            display.length,
        )
    }

    /** Cached wrapper for [runSearch]. */
    suspend fun searchCached(
        book: BookInfo,
        chapter: Int,
        segment: Int,
        target: BookInfo,
        pos: Int,
        reflows: Boolean,
        matcher: suspend (List<String>, String, String) -> List<String?>,
    ): ParallelText.Alignment? {
        val key = "${book.id}|$chapter|$segment|${target.id}|$pos|$reflows"
        // containsKey lets a cached null be returned without running the search again.
        if (searchCache.containsKey(key)) return searchCache[key]
        pendingSearches[key]?.let { return it.await() }
        // Lazy for the same reason as in loadBookPages: registration at the next step happens
        // before the body runs.
        val deferred = scope.async(start = CoroutineStart.LAZY) {
            val result = runSearch(book, chapter, segment, target, pos, reflows, matcher)
            searchCache[key] = result
            pendingSearches.remove(key)
            result
        }
        pendingSearches[key] = deferred
        return deferred.await()
    }

    /**
     * Aligns 20 source segments of [chapter] with the target pages around [pos], translating
     * them with [matcher] when both languages are known and differ.
     */
    private suspend fun runSearch(
        book: BookInfo,
        chapter: Int,
        segment: Int,
        target: BookInfo,
        pos: Int,
        reflows: Boolean,
        matcher: suspend (List<String>, String, String) -> List<String?>,
    ): ParallelText.Alignment? {
        // Batch number segment selects segments segment*20 to segment*20+19; a batch past the end
        // gives null.
        val sources = getSegments(chapter, book).drop(segment * 20).take(20)
        if (sources.isEmpty()) return null
        val language = getTextLanguage(book, sources.joinToString(" ") { it.text })
        val sourceLength = sources.sumOf { it.text.length }

        var uncertain = pos
        var (window, pages) = collectPages(target, uncertain, sourceLength)
        // Language sample: the page at uncertain, else any loaded page, else empty text.
        val targetLanguage = getTextLanguage(target, (pages[uncertain]?.text ?: pages.values.firstOrNull()?.text.orEmpty()))
        val targets = if (language != null && targetLanguage != null && language != targetLanguage) {
            val result = matcher(sources.map { it.text }, language, targetLanguage)
            // At least half the segments must come back translated: with 20 sources, 9
            // translations gives 18 < 20, so null.
            if (result.count { it != null } * 2 < sources.size) return null
            result
        } else {
            // One null per source keeps targets index-aligned with sources.
            sources.map<ParallelText.Piece, String?> { null }
        }

        val leaders = sources.mapIndexed { index, source -> ParallelText.LeaderSentence(source.offset, source.text.length, source.text, targets.getOrNull(index)) }
        // Relocation depends on the reflows argument, not on target.reflows.
        if (reflows) {
            val targetSentences = findMatches(target, targetLanguage)
            if (targetSentences != null) {
                val matched = withContext(dispatcher) {
                    ParallelText.findChapter(leaders, targetSentences, uncertain, targetLanguage)
                }
                // Moves only when the match lies more than one chapter away, because every window
                // already covers deltas -1 to 1.
                if (matched != null && abs(matched - uncertain) > 1) {
                    uncertain = matched
                    val results = collectPages(target, uncertain, sourceLength)
                    window = results.first
                    pages = results.second
                }
            }
        }

        // Follower sentences from each window page, tagged with the absolute chapter number; blank
        // pieces are dropped and missing pages add nothing.
        val entries = window.flatMap { delta ->
            val page = pages[uncertain + delta] ?: return@flatMap emptyList()
            ParallelText.splitSentences(page.text, targetLanguage, page.breaks)
                .filter { it.text.isNotBlank() }
                .map { piece -> ParallelText.FollowerSentence(uncertain + delta, piece.offset, piece.text.length, piece.text) }
        }
        return withContext(dispatcher) {
            ParallelText.align(leaders, entries, targetLanguage)

        }
    }

    companion object {
        /**
         * The sentence at [position] within a 1200-character window of [text], joined with the
         * next sentence when [wide] is set and it is shorter than 60 characters.
         */
        fun buildExcerpt(text: String, position: Int, breaks: List<Int> = emptyList(), wide: Boolean = true): String? {
            if (text.isEmpty()) return null
            // Example: with a 500-character text, position 800 is clamped to 499.
            val clamped = position.coerceIn(0, text.length - 1)
            // The window starts 300 characters back and is at most 1200 long. Clamped 1000 gives
            // characters 700 to 1899 when the text is long enough.
            val start = (clamped - 300).coerceAtLeast(0)
            val length = (text.length - start).coerceAtMost(1200)
            val piece = text.substring(start, start + length)
            // Breaks are shifted into window coordinates; breaks on the window's edges are left
            // out.
            val boundaries = breaks.filter { it > start && it < start + length }.map { it - start }
            val sentences = ParallelText.splitSentences(piece, null, boundaries)
            if (sentences.isEmpty()) return null
            // The sentence holding the position is the last one starting at or before it, or the
            // first sentence if none does.
            val index = sentences.indexOfLast { start + it.offset <= clamped }.coerceAtLeast(0)
            var excerpt = sentences[index].text
            // The blank between two blocks (a heading and its first paragraph) is no sentence to join.
            if (wide && excerpt.length < 60) sentences.drop(index + 1).firstOrNull { it.text.isNotBlank() }?.let { excerpt += " " + it.text }
            // The excerpt is trimmed, and null when nothing but whitespace is left.
            return excerpt.trim().takeIf { it.isNotEmpty() }
        }
    }
}
