/*
 * Answers reader questions about a book using only the text up to the reader's current position,
 * by sending prompts to an AssistantModel. The book source comes lazily from the generator and is
 * cached, along with a title index built from it. Parts of the book are digested into summaries
 * and person notes, which are stored in AssistantNotes under keys built from the language and a
 * hash of the text. Public operations publish progress through state and set it back to Idle in a
 * finally block when they end.
 */
package com.garrelia.core.assistant

import com.garrelia.core.assistant.ReadingSource.ReadingSegment
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.TextRange
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * The generator runs at most once per successful load, and settings is exposed but not read here;
 * language starts as "en" until selectLanguage is called.
 */
class BookAssistant(
    bookId: String,
    private val title: String,
    fileDigest: String,
    private val client: AssistantModel,
    notesDir: File,
    val settings: AssistantWording,
    private val generator: suspend () -> ReadingSource,
) {
    /**
     * Reading carries a count of items done out of a total; Writing marks a pending model reply.
     */
    sealed interface AssistantState {
        data object Idle : AssistantState
        data class Reading(val done: Int, val of: Int) : AssistantState
        data object Writing : AssistantState
    }

    data class Answer(val answer: String, val sources: List<FoundPassage>)

    private val _state = MutableStateFlow<AssistantState>(AssistantState.Idle)
    val state: StateFlow<AssistantState>
        get() = _state
    /**
     * Notes are scoped to this book and file digest, so a changed file gets a fresh cache.
     */
    private val notes = AssistantNotes(notesDir, "$bookId|$fileDigest")

    /**
     * Set only after the generator succeeds; a failed load throws and is retried on the next call.
     */
    @Volatile private var cachedAnswer: ReadingSource? = null
    @Volatile private var language: String = "en"

    private val normalizedLanguage: String
        get() = normalizeQuery(language)

    @Volatile private var cachedPlan: ChapterDetector.TitleIndex? = null

    /**
     * Any failure while loading yields null instead of an exception; selectLanguage uses the first
     * two characters of the source text as its detected candidate.
     */
    suspend fun loadAnswerPreview(): String? =
        runCatching { loadAnswer() }.getOrNull()?.text?.take(2)

    /**
     * Example: candidate "fr" unsupported, detected "de" supported and preferDetected false gives
     * "de"; if neither is supported, "en".
     */
    suspend fun selectLanguage(candidate: String, preferDetected: Boolean) {
        val detected = loadAnswerPreview()
        language = when {
            preferDetected && detected != null && client.isSupported(detected) -> detected
            client.isSupported(candidate) -> candidate
            detected != null -> if (client.isSupported(detected)) detected else "en"
            else -> "en"
        }
    }

    private suspend fun loadAnswer(): ReadingSource = cachedAnswer ?: withContext(Dispatchers.IO) {
        generator()
    }.also { cachedAnswer = it }

    private suspend fun fetchPageInfo(page: Int): ReadingSegment {
        val answer = loadAnswer()
        return withContext(Dispatchers.IO) {
            LoadPageCoroutine(answer, page).runSuspend()
        }
    }

    private suspend fun rankChunks(segment: ReadingSegment): List<TextRange> {
        val answer = loadAnswer()
        // The title index is built once from the whole source and then reused for every segment.
        val plan = cachedPlan ?: withContext(Dispatchers.Default) {
            TitleCollectCoroutine(answer).runSuspend()
        }.also { cachedPlan = it }
        return withContext(Dispatchers.Default) { RangeLookupCoroutine(segment, plan).runSuspend() }
    }

    private fun excerptForPage(page: Int, segment: ReadingSegment?): String? {
        // Returns null while the source is not yet cached, so it never triggers a load.
        val title = cachedAnswer?.reading(page) ?: return null
        return if (segment == null) title else ChapterDetector.cutAfterMatch(title, segment.text, segment.readings)
    }

    /**
     * Falls back to a 1-based localized label, so page 0 becomes "Page 1" for vertical sources and
     * "Chapter 1" otherwise.
     */
    fun pageLabel(page: Int): String {
        val answer = cachedAnswer
        answer?.reading(page).let {
            if (!it.isNullOrEmpty()) return it
        }
        return if (cachedAnswer?.isVertical == true) Localizer.localize("Page %1\$@", page + 1) else Localizer.localize("Chapter %1\$@", page + 1)
    }

    /**
     * The snippet is the trimmed passage text cut to 60 characters.
     */
    fun buildSearchHit(passage: FoundPassage): AssistantJump =
        AssistantJump(
            passage.chapter,
            cachedAnswer?.rubyText(passage.chapter),
            passage.range.start,
            passage.text.trim().take(60),
        )

    /**
     * Clamps the reading point to the book, e.g. chapter 10 in a 4-chapter source gives
     * lastChapter 3; an empty source gives -1 and an empty list.
     */
    private suspend fun digestParts(point: ReadingPoint): List<Pair<BookPart, PartDigest>> {
        val answer = loadAnswer()
        val lastChapter = min(point.chapter, answer.length - 1)
        if (lastChapter < 0) return emptyList()
        val segments = HashMap<Int, ReadingSegment>()
        val paragraphs = HashMap<Int, List<TextRange>>()
        val chunks = HashMap<Int, List<TextRange>>()

        // Part ranges index into the segment text, and every chapter up to lastChapter is loaded
        // before this is called.
        fun partText(part: BookPart): String =
            (segments[part.chapter]?.text ?: "").substring(part.range.start, part.range.end)

        // Chapters are loaded one at a time, with a cancellation check before each.
        for (chapter in 0..lastChapter) {
            coroutineContext.ensureActive()
            val segment = fetchPageInfo(chapter)
            segments[chapter] = segment
            paragraphs[chapter] = withContext(Dispatchers.Default) { RangeFetchCoroutine(segment).runSuspend() }
            chunks[chapter] = rankChunks(segment)
        }
        val lastLength = segments[lastChapter]?.text?.length ?: 0
        // A point past the last chapter reads that chapter to its end; otherwise the offset is
        // capped, so offset 5000 in a 3000-character chapter becomes 3000.
        val readTo = ReadingPoint(lastChapter, if (point.chapter > lastChapter) lastLength else min(point.offset, lastLength))
        val parts = ContextWindows.collectWindow(lastChapter + 1, { paragraphs[it] ?: emptyList() }, readTo)
        val lang = language
        val texts = withContext(Dispatchers.Default) { parts.map { partText(it) } }
        val keys = withContext(Dispatchers.Default) {
            // Prefixing the language keeps one digest per language for the same text.
            parts.indices.map { "$lang|" + AssistantNotes.hashOf(texts[it]) }
        }
        val labels = withContext(Dispatchers.Default) {
            parts.map { part ->
                paragraphs[part.chapter]?.firstOrNull()?.let { first ->
                    segments[part.chapter]?.text?.substring(first.start, first.end)
                }.orEmpty()
            }
        }
        // Parts whose text matches the book title, given their first paragraph as label, are
        // skipped and receive an empty digest.
        val skipped = texts.mapIndexed { index, text -> ChapterDetector.matchesTitle(text, title, labels[index]) }
        // Parts that still need a model call; cached and skipped parts are not counted.
        val pending = parts.indices.count {
            !skipped[it] && (parts[it].partial || notes.digestFor(keys[it]) == null)
        }
        var done = 0
        // Progress is published only when at least one model call will happen.
        if (pending > 0) {
            _state.value = AssistantState.Reading(0, pending)
        }
        val digests = mutableListOf<Pair<BookPart, PartDigest>>()
        for ((index, part) in parts.withIndex()) {
            if (skipped[index]) {
                val empty = PartDigest("", emptyList())
                // Only complete parts are stored, and only when the stored value differs, which
                // avoids repeated writes.
                if (!part.partial && notes.digestFor(keys[index]) != empty) {
                    withContext(Dispatchers.IO) { notes.saveDigest(empty, keys[index]) }
                }
                digests += part to empty
                continue
            }
            // Partial parts are never read from or written to the cache, because their text can
            // still grow as reading advances.
            val cached = if (part.partial) null else notes.digestFor(keys[index])
            if (cached != null) {
                digests += part to cached
                continue
            }
            coroutineContext.ensureActive()
            val digest = digestText(texts[index], part.chapter, excerptForPage(part.chapter, segments[part.chapter]))
            if (!part.partial) {
                withContext(Dispatchers.IO) { notes.saveDigest(digest, keys[index]) }
            }
            digests += part to digest
            done++
            _state.value = AssistantState.Reading(done, pending)
        }
        return digests
    }

    /**
     * The finally block resets state to Idle on success, failure or cancellation.
     */
    suspend fun summarizeSection(point: ReadingPoint): String = try {
        val summaries = digestParts(point).map { it.second.summary }.filter { it.isNotEmpty() }
        if (summaries.isEmpty()) {
            Localizer.localize("Nothing has happened yet: this is the start of the book.")
        } else {
            // The most recent summaries, up to the 1200 limit, stay verbatim; only the earlier
            // ones are condensed.
            val (earlier, recent) = TextSplitter.splitTail(summaries, 1200)
            var parts = earlier
            // Condense the older summaries batch by batch until they fit the final prompt.
            while (TextChunker.estimateWeight(parts.joinToString("\n")) > 900) {
                coroutineContext.ensureActive()
                val condensed = mutableListOf<String>()
                for (batch in TextSplitter.chunkLines(parts, 2000)) {
                    // Condensed batches are cached by language and batch hash, so repeating the
                    // recap at the same point avoids new calls.
                    val key = language + "|" + AssistantNotes.hashOf(batch.joinToString("\n"))
                    val cached = notes.summaryFor(key)
                    if (cached != null) {
                        condensed += cached
                        continue
                    }
                    _state.value = AssistantState.Writing
                    val text = sendRequest(PromptBuilder.buildSummaryPrompt(batch, title, normalizedLanguage), 300).text
                    withContext(Dispatchers.IO) { notes.saveSummary(text, key) }
                    condensed += text
                }
                // If condensing did not reduce the count, for example one batch giving one text,
                // everything is joined and the loop stops instead of repeating forever.
                if (condensed.size < parts.size) {
                    parts = condensed
                } else {
                    parts = listOf(condensed.joinToString(" "))
                    break
                }
            }
            _state.value = AssistantState.Writing
            sendRequest(PromptBuilder.buildRecapPrompt(title, parts, recent, normalizedLanguage), 500).text
        }
    } finally {
        _state.value = AssistantState.Idle
    }

    private suspend fun digestText(text: String, index: Int, label: String?, depth: Int = 0): PartDigest {
        val prompt = PromptBuilder.buildNotesPrompt(text, label, title, normalizedLanguage)
        return try {
            // The language check reads the parsed summary, or the people's descriptions when the
            // summary is blank.
            val reply = sendRequest(prompt, 400) { reply ->
                val digest = DescriptionParser.parseDigest(reply)
                if (digest.summary.isBlank()) digest.people.joinToString(" ") { it.about } else digest.summary
            }
            // reply.cut is passed to the parser along with the text.
            DescriptionParser.removeIfShared(DescriptionParser.parseDigest(reply.text, reply.cut), prompt, title, normalizedLanguage)
        } catch (tooLong: AssistantException.Failed) {
            // Recursion is limited to depths 0 to 3; a failure at depth 3 propagates to the
            // caller.
            if (depth >= 3) throw tooLong
            // Split the text in halves (by token estimate) and digest each piece separately.
            val pieces = TextChunker.splitRanges(text, emptyList(), max(TextChunker.estimateWeight(text) / 2 + 1, 50))
            val summaries = mutableListOf<String>()
            val people = mutableListOf<PersonNote>()
            for (piece in pieces) {
                val digest = digestText(text.substring(piece.start, piece.end), index, label, depth + 1)
                summaries += digest.summary
                people += digest.people
            }
            PartDigest(summaries.joinToString(" "), people)
        }
    }

    suspend fun findQuoteContext(selection: String, chapter: Int, offset: Int): String = try {
        val segment = fetchPageInfo(chapter)
        val text = segment.text
        // The context window is at most 1500 characters ending at the clamped offset.
        val end = max(0, min(offset, text.length))
        val start = max(0, end - 1500)
        val chunks = rankChunks(segment)
        val context = withContext(Dispatchers.Default) {
            TextBuildCoroutine(text, segment, start, end, chunks).runSuspend()
        }
        // When the selection appears at exactly the offset, the quote is rebuilt from the book
        // text; a blank result falls back to the raw selection.
        val quote = if (text.startsWith(selection, end)) {
            TextBuildCoroutine(text, segment, end, end + selection.length, emptyList()).runSuspend()
                .takeIf { it.isNotBlank() } ?: selection
        } else {
            selection
        }
        _state.value = AssistantState.Writing
        sendRequest(PromptBuilder.buildExplainPrompt(quote, context, title, normalizedLanguage), 400).text
    } finally {
        _state.value = AssistantState.Idle
    }

    suspend fun answerQuestion(question: String, point: ReadingPoint): Answer = try {
        val answer = loadAnswer()
        // Uses the same clamping as digestParts, and answers without a model call when nothing has
        // been read.
        val lastChapter = min(point.chapter, answer.length - 1)
        if (lastChapter < 0) {
            Answer(Localizer.localize("Nothing has been read yet."), emptyList())
        } else {
            val excerpts = mutableListOf<ChapterSoFar>()
            _state.value = AssistantState.Reading(0, lastChapter + 1)
            for (chapter in 0..lastChapter) {
                coroutineContext.ensureActive()
                val segment = fetchPageInfo(chapter)
                val length = segment.text.length
                excerpts += ChapterSoFar(
                    chapter,
                    segment.text,
                    segment.breaks,
                    if (chapter < point.chapter) length else min(point.offset, length),
                    rankChunks(segment),
                )
                _state.value = AssistantState.Reading(chapter + 1, lastChapter + 1)
            }
            val found = withContext(Dispatchers.Default) { SummaryCoroutine(question, excerpts, answer).runSuspend() }
            if (found.isEmpty()) {
                Answer(Localizer.localize("The book so far does not seem to say. Try other words, or a name."), emptyList())
            } else {
                // Sources are sorted by chapter, then by start offset, so the prompt follows
                // reading order.
                val sources = found.sortedWith(compareBy({ it.chapter }, { it.range.start }))
                _state.value = AssistantState.Writing
                val prompt = PromptBuilder.buildAnswerPrompt(question, title, sources.map { it.render() }, null, normalizedLanguage)
                Answer(sendRequest(prompt, 400).text, sources)
            }
        }
    } finally {
        _state.value = AssistantState.Idle
    }

    /**
     * Each digest's person notes are paired with their chapter before building the occurrences.
     */
    suspend fun findMatches(point: ReadingPoint): List<WhoIsWho> = try {
        PersonIndex.buildOccurrences(digestParts(point).map { (part, digest) -> part.chapter to digest.people })
    } finally {
        _state.value = AssistantState.Idle
    }

    /**
     * At most two model calls are made: the retry is returned without a second language check.
     */
    private suspend fun sendRequest(prompt: PromptBuilder.Prompt, limit: Int, transform: (String) -> String = { it }): AssistantReply {
        val reply = client.generateResult(prompt.instructions, prompt.prompt, limit)
        // The check uses the raw language code, while prompts use its normalized name.
        if (DescriptionParser.isLanguageMatch(transform(reply.text), language)) {
            return reply
        }
        coroutineContext.ensureActive()
        // The reply came back in another language: ask again with the language spelled out.
        val retry = PromptBuilder.localizePrompt(prompt, normalizedLanguage)
        return client.generateResult(retry.instructions, retry.prompt, limit)
    }

    companion object {

        /**
         * Converts a language code into the English language name that prompts use.
         */
        fun normalizeQuery(query: String): String =
            PromptBuilder.englishLanguageName(query)

        /** The text of [part] in its chapter's loaded segment; empty when the segment is not loaded. */
        fun extractSpanFor(segments: Map<Int, ReadingSegment>, part: BookPart): String =
            segments[part.chapter]?.text?.substring(part.range.start, part.range.end).orEmpty()

        /**
         * True only when ready, a model is present with a null modelName, and the source is
         * segmented.
         */
        fun canAnswer(ready: Boolean, model: AssistantModel?, isSegmented: Boolean = true): Boolean =
            ready && model != null && model.modelName == null && isSegmented
    }
}
