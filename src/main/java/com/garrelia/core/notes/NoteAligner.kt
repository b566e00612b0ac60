package com.garrelia.core.notes

import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingPosition
import com.garrelia.core.model.location
import kotlin.math.abs

/**
 * Re-anchors highlights to the current text of a book.
 *
 * 1. Notes without a chapter, a page and a nonzero start, located at the
 *    start of the book, are searched in reading order, each one after the
 *    previous match. A quote that is not found verbatim is sought by fuzzy
 *    matching.
 * 2. Notes with a chapter and a start offset are left alone when their quote
 *    is still at that offset. Otherwise every verbatim occurrence in the book
 *    is a candidate, chosen by the note's quote context or by nearness to the
 *    old offset. With no occurrence at all, a fuzzy match may be adopted; its
 *    text then replaces the quote.
 * 3. All other notes are passed to the `unchecked` list.
 */
object NoteAligner {

    /**
     * [notes] — every note; [paths] — chapter paths in reading order;
     * [contexts] — the remembered search context of each note id;
     * [rewording] — plain text extracted from a chapter path (null if it
     * cannot be read).
     */
    fun alignNotes(
        notes: List<ReadingNote>,
        paths: List<String>,
        contexts: Map<String, QuoteContext>,
        rewording: (String) -> String?,
    ): Result {
        val fitting = mutableListOf<ReadingNote>()
        val misplaced = mutableListOf<ReadingNote>()
        val unchecked = mutableListOf<ReadingNote>()
        val reworded = mutableMapOf<String, String>()
        val chapterText = mutableMapOf<String, String?>()
        // Each readable chapter's text is extracted once per call and then shared by the offset
        // check, the verbatim search and the fuzzy search.
        fun text(path: String) = chapterText.getOrPut(path) { rewording(path) }
        var previous: Pair<Int, Int>? = null
        for (note in notes) {
            val quote = note.quote?.let(TextUtils::trim)
            // Only notes with a non-blank quote, no chapter, no page, a start of null or 0 and a
            // location at offset 0 skip this block and take the reading-order search below; every
            // other note is checked against its stored offset here.
            if (paths.isEmpty() || quote == null || quote.isEmpty() ||
                !(note.chapterPath == null && note.page == null &&
                    (note.rangeStart == null || note.rangeStart == 0) &&
                    note.location == ReadingPosition.TextOffset(0))
            ) {
                // Notes with a chapter and a start offset are checked against
                // that offset; the rest stay unchecked.
                val quoted = note.quote?.trim()
                val path = note.chapterPath
                val position = note.rangeStart
                if (quoted.isNullOrEmpty() || path == null || position == null) {
                    unchecked += note
                    continue
                }
                // The stored offset is tested with the untrimmed quote, while the search below
                // uses the trimmed one.
                val original = note.quote!!
                val chapterStored = text(path)
                // Bounds are checked first so regionMatches never reads past the chapter end; a
                // negative offset falls through to the search.
                if (chapterStored != null && position in 0..chapterStored.length &&
                    original.length <= chapterStored.length - position &&
                    chapterStored.regionMatches(position, original, 0, original.length)
                ) {
                    // Already in place: leave it untouched.
                    fitting += note
                    continue
                }
                // Moved. Search for the quote: its own chapter first, then the
                // rest of the book in reading order.
                val needle = quoted
                val savedStart = position
                val candidates = mutableListOf<Place>()
                // Every occurrence is collected, own chapter first, so that ties in the choice
                // below go to the note's own chapter.
                val order = listOf(path) + paths.filterNot { it == path }
                order
                    .forEach { candidatePath ->
                        val queue = text(candidatePath) ?: return@forEach
                        var at = queue.indexOf(needle)
                        while (at >= 0) {
                            candidates += Place(candidatePath, at, at + needle.length)
                            // Searching from at + 1 counts overlapping occurrences: "aa" in "aaa"
                            // yields starts 0 and 1.
                            at = queue.indexOf(needle, at + 1)
                        }
                    }
                // An occurrence counts as nearby when it is in the old chapter
                // within 400 characters of the old start.
                fun nearby(place: Place) = place.path == path && abs(place.start - savedStart) <= 400
                // Occurrences in other chapters all get the same distance, so among them the first
                // in reading order wins ties.
                fun distance(place: Place) = if (place.path == path) abs(place.start - savedStart) else Int.MAX_VALUE
                var chosen: Place? = null
                val context = contexts[note.id]
                // Candidates are ranked by most context agreement, then by nearness to the old
                // start.
                if (context != null && !context.isEmpty) {
                    // The occurrence whose surroundings agree most with the
                    // context wins, provided it is nearby, the only one, or
                    // agrees well enough.
                    chosen = candidates
                        .map { it to context.matchLength(it.start, it.end, text(it.path)!!) }
                        .minWithOrNull(compareBy<Pair<Place, Int>>({ -it.second }, { distance(it.first) }))
                        ?.takeIf { (place, agreement) ->
                            nearby(place) || candidates.size == 1 ||
                                agreement >= minOf(10, context.length)
                        }
                        ?.first
                } else {
                    // Without a context, the closest nearby occurrence wins,
                    // else a single occurrence anywhere.
                    chosen = candidates.filter(::nearby)
                        .minByOrNull(::distance)
                        ?: candidates.singleOrNull()
                }
                // No verbatim occurrence anywhere: look for a re-worded
                // version, the note's own chapter first.
                var rewordedText: String? = null
                // Fuzzy matching runs only when the quote occurs nowhere verbatim; occurrences
                // that were all rejected leave the note misplaced.
                if (chosen == null && candidates.isEmpty()) {
                    findFuzzyPlace(needle, path, order, context, ::text)
                        ?.let {
                            chosen = it
                            // The book's wording, so the highlight copies it.
                            rewordedText = text(it.path)!!.substring(it.start, it.end)
                        }
                }
                val move = chosen
                if (move == null) {
                    // No acceptable place was found.
                    misplaced += note
                    continue
                }
                var moved = note.copy(
                    chapterPath = move.path,
                    rangeStart = move.start,
                    rangeEnd = move.end,
                )
                rewordedText?.let {
                    moved = moved.copy(quote = it)
                    // The map keeps the untrimmed quote as it was before the re-wording.
                    reworded[note.id] = original
                }
                // A "page-N" path carries a zero-based page, shown one-based: "page-4" gives page
                // 4 and "Page 5". This is only applied when the note moves to another chapter.
                if (move.path != path && move.path.startsWith("page-")) {
                    move.path.removePrefix("page-").toIntOrNull()?.let {
                        moved = moved.copy(
                            page = it,
                            locationLabel = "Page " + (it + 1),
                        )
                    }
                }
                fitting += moved
                continue
            }
            // Notes at the start of the book are sought in reading order, each
            // one after the previous match.
            findSpan(quote, paths, previous, ::text)
                ?.let { (index, span) ->
                    previous = index to span.last + 1
                    val path = paths[index]
                    var restored = note.copy(
                        chapterPath = path,
                        rangeStart = span.first,
                        rangeEnd = span.last + 1,
                        locator = null,
                    )
                    if (path.startsWith("page-")) {
                        path.removePrefix("page-").toIntOrNull()?.let {
                            restored = restored.copy(
                                page = it,
                                locationLabel = "Page " + (it + 1),
                            )
                        }
                    }
                    fitting += restored
                }
                ?: run { misplaced += note }
        }
        return Result(fitting, misplaced, unchecked, reworded)
    }

    /** A span of a chapter's text: chapter path plus start and end offsets. */
    private data class Place(val path: String, val start: Int, val end: Int)

    private fun isPunctuation(c: Char): Boolean =
        Character.getType(c).toByte().let {
            it == Character.OTHER_PUNCTUATION ||
            it == Character.START_PUNCTUATION ||
            it == Character.END_PUNCTUATION ||
            it == Character.INITIAL_QUOTE_PUNCTUATION ||
            it == Character.FINAL_QUOTE_PUNCTUATION ||
            it == Character.CONNECTOR_PUNCTUATION ||
            it == Character.DASH_PUNCTUATION
        }

    /** A letter or digit below U+2E80, i.e. part of a space-separated word. */
    fun isWordChar(c: Char): Boolean =
        c.code < 0x2E80 && !c.isSurrogate() && c.isLetterOrDigit()

    fun editDistance(text: String, quote: String): Int {
        // With an empty quote, every text character counts as one deletion.
        if (quote.isEmpty()) return text.length
        val pattern = quote.length
        // prev[i] = edit distance of the consumed text vs quote[0,i).
        var prev: IntArray = IntArray(pattern + 1) { it }
        // Rolling row for the next text character.
        var cur: IntArray = prev.copyOf()
        for (index in text.indices) {
            val character = text[index]
            cur[0] = index + 1
            for (j in 1..pattern) {
                val cost = prev[j - 1] + (if (character == quote[j - 1]) 0 else 1)
                // The three terms are substitution or match, skipping a text character, and
                // skipping a quote character. For example, "kitten" against "sitting" costs 3.
                cur[j] = minOf(cost, prev[j] + 1, cur[j - 1] + 1)
            }
            val swap = prev; prev = cur; cur = swap
        }
        return prev[pattern]
    }

    /**
     * Best semi-global alignment of all of [quote] against a substring of
     * [text]: text before and after the match costs nothing. Returns the cost
     * and the text range the quote aligns onto; ties go to the earliest end.
     */
    data class Alignment(val distance: Int, val start: Int, val end: Int)

    fun align(quote: String, text: String): Alignment {
        val pattern = text.length
        // prev[i] = alignment cost of the consumed quote ending at text offset
        // i, where prevS[i] is the text offset the alignment starts at.
        var prev: IntArray = IntArray(pattern + 1)
        var prevS: IntArray = IntArray(pattern + 1) { it }
        var cur: IntArray = prev.copyOf()
        var curS: IntArray = prevS.copyOf()
        for (index in quote.indices) {
            val character = quote[index]
            // Quote characters aligned before any text cost one each.
            cur[0] = index + 1
            curS[0] = 0
            for (j in 1..pattern) {
                var cost = prev[j - 1] + (if (character == text[j - 1]) 0 else 1)
                var start = prevS[j - 1]
                // The strict comparisons keep the diagonal step on ties.
                if (prev[j] + 1 < cost) { cost = prev[j] + 1; start = prevS[j] }
                if (cur[j - 1] + 1 < cost) { cost = cur[j - 1] + 1; start = curS[j - 1] }
                cur[j] = cost; curS[j] = start
            }
            run {
                var tmp = prev; prev = cur; cur = tmp
                tmp = prevS; prevS = curS; curS = tmp
            }
        }
        // Best end offset (cheapest final cost, earliest on ties).
        var bestI = 0
        /**
         * For example, aligning "abc" against "xxabcx" gives distance 0, start 2, end 5.
         */
        for (i in 0..pattern) if (prev[i] < prev[bestI]) bestI = i
        return Alignment(prev[bestI], prevS[bestI], bestI)
    }

    /**
     * Searches [paths] for a region that matches a re-worded [quote]. Windows
     * sampled from the quote vote for regions, which are then aligned. A
     * near-perfect match in [chapterPath] is taken at once; otherwise the best
     * match in [paths] must pass [isAcceptable]. [context] is the quote's
     * search context when known.
     */
    private fun findFuzzyPlace(
        quote: String,
        chapterPath: String,
        paths: List<String>,
        context: QuoteContext?,
        text: (String) -> String?,
    ): Place? {
        val length = quote.length
        // Quotes shorter than 8 characters are never fuzzy-matched.
        if (length < 8) return null
        // Up to 24 windows spread evenly over the quote.
        val windowSize = if (length >= 48) 8 else maxOf(3, length / 4)
        val windowCount = minOf(24, length / windowSize)
        val windows = mutableListOf<Pair<Int, String>>()
        for (index in 0 until windowCount) {
            val queryStart = if (windowCount == 1) 0
            else index * (length - windowSize) / (windowCount - 1)
            val window = quote.substring(queryStart, queryStart + windowSize)
            // Skip windows that are mostly whitespace and punctuation.
            val letters = window.trim { it.isWhitespace() || isPunctuation(it) }
            // At least half the window must remain as letters in code points after edge trimming;
            // an 8-character window needs 4.
            if (letters.codePointCount(0, letters.length) * 2 < windowSize) continue
            windows += (queryStart to window)
        }
        if (windows.isEmpty()) return null
        // Characters from U+2E80 on count three times toward the quote's size.
        val cjk = quote.count { it.code >= 0x2E80 }
        // For example, 14 characters from U+2E80 on make 42 units, which counts as a long quote.
        val quoteUnits = length + 2 * cjk
        // A near-perfect match in the note's own chapter is taken at once.
        if (text(chapterPath) != null) {
            val trusted = bestMatch(text, windows, 32, length, quote, context, listOf(chapterPath))
            // A likeness of 0.9 or more in this chapter is returned without passing isAcceptable.
            if (trusted != null && trusted.likeness >= 0.9) return trusted.place
        }
        val best = bestMatch(text, windows, 32, length, quote, context, paths) ?: return null
        return best.place.takeIf { isAcceptable(context, quoteUnits, best) }
    }

    /** A fuzzy match with its likeness and its context agreement. */
    private data class Found(val place: Place, val likeness: Double, val agreement: Int)

    /**
     * Long quotes need a likeness of 0.75, or 0.5 when a non-empty context
     * agrees. Short quotes need 0.85 and, when a context is given, its
     * agreement, otherwise 0.9.
     */
    private fun isAcceptable(
        context: QuoteContext?,
        quoteUnits: Int,
        match: Found,
    ): Boolean {
        /**
         * This is null when there is no context, in which case short quotes need a likeness of
         * 0.9.
         */
        val trusted = context?.takeIf { !it.isEmpty }?.let { match.agreement >= minOf(10, it.length) }
        if (quoteUnits >= 40) {
            return match.likeness >= 0.75 || trusted == true && match.likeness >= 0.5
        }
        return match.likeness >= 0.85 && (trusted ?: (match.likeness >= 0.9))
    }

    /** A bucket of a chapter and the number of windows voting for it or its neighbours. */
    private data class Candidate(val path: String, val bucket: Int, val votes: Int)

    /**
     * Windows vote for buckets of [bucketSize] characters where the quote
     * would start; the three best-voted buckets are aligned against the quote
     * and the most alike match wins, ties going to the better context
     * agreement.
     */
    private fun bestMatch(
        text: (String) -> String?,
        windows: List<Pair<Int, String>>,
        bucketSize: Int,
        queryLength: Int,
        query: String,
        context: QuoteContext?,
        paths: List<String>,
    ): Found? {
        val buckets = mutableMapOf<String, MutableMap<Int, MutableSet<Int>>>()
        paths.forEach { path ->
            val scope = text(path) ?: return@forEach
            windows.forEachIndexed { windowIndex, (queryStart, window) ->
                val starts = mutableListOf<Int>()
                var start = scope.indexOf(window)
                // The loop collects at most 65 starts, which is enough to tell that a window is
                // too common.
                while (start >= 0 && starts.size <= 64) {
                    starts += start
                    start = scope.indexOf(window, start + 1)
                }
                // Windows found too often carry no vote.
                if (starts.size > 64) return@forEachIndexed
                starts.forEach { start ->
                    val fitted = start - queryStart
                    buckets.getOrPut(path, ::mutableMapOf)
                        .getOrPut(maxOf(0, fitted) / bucketSize, ::mutableSetOf)
                        .add(windowIndex)
                }
            }
        }
        // Each bucket counts the distinct windows voting for it and its two
        // neighbours.
        val candidates = buckets.flatMap { (path, votes) ->
            votes.keys.map { bucket ->
                Candidate(path, bucket, listOf(bucket - 1, bucket, bucket + 1)
                    .flatMap { votes[it].orEmpty() }.toSet().size)
            }
        }
        val leaders = candidates
            .filter { it.votes >= maxOf(2, windows.size / 4) }
            .sortedWith(compareBy<Candidate>({ -it.votes }, Candidate::path, Candidate::bucket))
            .take(3)
        var best: Found? = null
        for ((path, bucket, _) in leaders) {
            val scope = text(path)!!
            // For bucket 10 of size 32 and a 100-character quote, the region runs from 238 to 534.
            val regionStart = maxOf(0, bucket * bucketSize - queryLength / 2 - bucketSize)
            val regionEnd = minOf(scope.length, bucket * bucketSize + queryLength +
                queryLength / 2 + bucketSize * 2)
            if (regionEnd <= regionStart) continue
            val region = scope.substring(regionStart, regionEnd)
            val aligned = align(query, region)
            var matchStart = regionStart + aligned.start
            var matchEnd = regionStart + aligned.end
            // Strip leading/trailing whitespace gaps.
            while (matchStart < matchEnd && scope[matchStart].isWhitespace()) matchStart++
            while (matchEnd > matchStart && scope[matchEnd - 1].isWhitespace()) matchEnd--
            // A match that cuts into a word is extended to the whole word, by
            // at most 24 characters on each side.
            val seedEdit = aligned.end - aligned.start
            // Growth happens only where the quote itself begins with a word character.
            if (isWordChar(query[0])) {
                var grown = 0
                while (matchStart > 0 && grown < 24 && isWordChar(scope[matchStart - 1])) {
                    matchStart--; grown++
                }
            }
            if (isWordChar(query[queryLength - 1])) {
                var grown = 0
                while (matchEnd < scope.length && grown < 24 && isWordChar(scope[matchEnd])) {
                    matchEnd++; grown++
                }
            }
            // The alignment cost holds while the range is unchanged; otherwise
            // it is recomputed for the new range.
            val edit =
                if (matchEnd - matchStart == seedEdit &&
                    matchStart == regionStart + aligned.start
                ) aligned.distance
                else editDistance(query, scope.substring(matchStart, matchEnd))
            // For 100 characters and 8 edits, the likeness is 0.92. Costs above the quote length
            // make it negative.
            val likeness = 1.0 - edit.toDouble() / queryLength
            val agreement = if (context != null) context.matchLength(matchStart, matchEnd, scope) else 0
            // On equal likeness and agreement, the earlier, better-voted leader is kept.
            if (best == null || likeness > best.likeness ||
                likeness == best.likeness && agreement > best.agreement
            ) {
                best = Found(Place(path, matchStart, matchEnd), likeness, agreement)
            }
        }
        return best
    }

    /**
     * Finds [quote] at or after [previous] in reading order, then from the
     * start of the book, then by fuzzy matching. Returns the path index and
     * the range of the quote.
     */
    private fun findSpan(
        quote: String,
        paths: List<String>,
        previous: Pair<Int, Int>?,
        text: (String) -> String?,
    ): Pair<Int, IntRange>? {
        previous?.let { findFrom(paths, text, quote, it)?.let { return it } }
        val whole = findFrom(paths, text, quote, 0 to 0)
        if (whole != null) return whole
        // Not present verbatim: fall back to fuzzy matching, trusting the
        // chapter of the previous match first, else the first chapter.
        val from = previous ?: (0 to 0)
        // No context is known here, so short quotes need a likeness of 0.9.
        val place = findFuzzyPlace(quote, paths[from.first], paths, null, text)
            ?: return null
        return paths.indexOf(place.path)
            .takeIf { it >= 0 }
            ?.let { it to (place.start until place.end) }
    }

    private fun findFrom(
        paths: List<String>,
        text: (String) -> String?,
        quote: String,
        from: Pair<Int, Int>,
    ): Pair<Int, IntRange>? {
        for (index in from.first until paths.size) {
            val queue = text(paths[index]) ?: continue
            // The offset is clamped to the chapter length before the search.
            val start = queue.indexOf(quote, if (index == from.first) minOf(from.second, queue.length) else 0)
            if (start >= 0) return index to (start until start + quote.length)
        }
        return null
    }

    data class Result(
        val fitting: List<ReadingNote> = emptyList(),
        val misplaced: List<ReadingNote> = emptyList(),
        val unchecked: List<ReadingNote> = emptyList(),
        /** id → the originally captured text, for notes whose quote was re-worded. */
        val reworded: Map<String, String> = emptyMap(),
    )
}
