package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.PlaybackChooser
import com.garrelia.core.reader.PageLayout
import com.garrelia.core.reader.SleepPresets
import com.garrelia.core.reader.SpokenPiece
import com.garrelia.core.reader.SpokenPlace
import com.garrelia.core.reader.TextSegmenter
import com.garrelia.core.voices.AudioPlayer
import com.garrelia.core.voices.NaturalVoicesCenter
import com.garrelia.core.voices.Spoken
import com.garrelia.core.voices.VoiceCatalog
import com.garrelia.core.voices.VoiceDescriptor

import com.garrelia.core.voices.VoiceSynthesizer
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── The TTS cursor ───────────────────────────────────────────────────────────

/** Owns the desktop read-aloud cursor (the spoken pieces, the chapter position,
 *  the play-bar state, the voice selection and the announcements). */
class ReadAloudCursor(
    /** Scope for all playback jobs. */
    private val coroutineScope: CoroutineScope,
    private val voicesCenter: NaturalVoicesCenter? = null,
    player: AudioPlayer? = null,
    /** Handed to the sleep tracker. */
    private val positionSupplier: () -> Long? = { null },
    /**
     * The engine the speaker would use, plus the status text to show
     * when none is available. Read whenever no engine is held yet.
     */
    private val voiceSupplier: () -> Pair<SpeechEngine?, String?> = { SpeechEngine.pickEngine() },
) {
    // Whether the read-aloud cursor is live on the open text.
    var isActive by mutableStateOf(false)
        private set

    /** Set the flag, then re-register against [SelectionStore.pinned]. */
    private fun setActiveAndRegister(value: Boolean) {
        isActive = value
        // Removing by identity before adding keeps this controller in the pinned list at most
        // once, however often the flag is set again.
        SelectionStore.pinned.removeAll { it === this }
        if (value) SelectionStore.pinned.add(this)
    }

    // True while sentence-by-sentence read-aloud is running on this text.
    var isSpeaking by mutableStateOf(false)
        private set

    /** Set the flag, then register against [SelectionStore.selection]. */
    private fun updateSpeaking(value: Boolean) {
        isSpeaking = value
        if (value) {
            // The identity check keeps repeated calls to start speaking from adding this
            // controller to the selection twice.
            if (SelectionStore.selection.none { it === this }) {
                SelectionStore.selection.add(this)
            }
        } else {
            SelectionStore.selection.removeAll { it === this }
        }
    }

    var speed by mutableFloatStateOf(1f)
        private set
    var statusText by mutableStateOf<String?>(null)
        private set

    var currentChapter by mutableStateOf<SpokenPiece?>(null)
        private set
    var chapterIndex by mutableIntStateOf(0)
        private set
    private var bookTitle: String? = null
    var pageIndex by mutableStateOf<Int?>(null)
        private set

    /** The next-piece queue; it reports its readiness through [setReadyState]. */
    val playbackQueue: PageLayout = PageLayout()
        .also { it.setReadyListener { ready -> setReadyState(ready) } }

    var ready by mutableStateOf(false)
        private set

    /** Request that reading stop. */
    var stopRequested by mutableStateOf(false)
        private set

    /** How many pieces have been skipped forward. */
    var skipCount by mutableIntStateOf(0)
        private set

    // Auto-advance needs an active cursor that is not already speaking, a ready next piece, and
    // the playback chooser's consent given the current stop request.
    fun canAutoAdvance(): Boolean =
        isActive && !isSpeaking && ready && PlaybackChooser.neitherActive(false, stopRequested)

    /** Advance to the next piece in the queue and resume reading. */
    fun advance() {
        playbackQueue.next()
        // Each forward advance counts as one skip, before reading resumes.
        skipCount++
        resume()
    }

    /** Update the status text from the outside. */
    fun updateStatus(text: String) {
        statusText = text
    }

    /** Report whether the next piece is ready; a piece that is not ready also
     *  clears a pending stop request. */
    fun setReadyState(value: Boolean) {
        ready = value
        // A piece that is not ready also drops any pending stop request, so a stop asked for
        // earlier cannot act on the next piece that becomes ready.
        if (!value) stopRequested = false
    }

    /** Request that reading stop (sets the [stopRequested] flag). */
    fun requestStop() {
        stopRequested = true
    }

    /** The loaded natural voice for the current language; null while none is loaded. */
    var voice by mutableStateOf<VoiceDescriptor?>(null)
        private set

    /** Whether the current language is still waiting for its natural voice. */
    var pending by mutableStateOf(false)
        private set

    /** The normalized language of the text being read. */
    var voiceName by mutableStateOf<String?>(null)
        private set

    /** The normalized spoken-text language. */
    var spokenText by mutableStateOf<String?>(null)
        private set

    var sleepDeadline by mutableStateOf<Long?>(null)
        private set

    var sleepAtChapterEnd by mutableStateOf(false)
        private set

    private val playbackTracker = SleepPresets(positionSupplier)

    var announcement by mutableStateOf<String?>(null)
        private set

    // Sleep-timer state restored once the pieces are listed.
    private var pendingResume: Pair<Long?, Boolean>? = null
    fun setPendingResumeValue(value: Pair<Long?, Boolean>?) {
        pendingResume = value
    }
    val pendingResumeValue: Pair<Long?, Boolean>? get() = pendingResume

    private var onFinished: () -> Unit = {}

    fun setOnFinished(listener: () -> Unit) {
        onFinished = listener
    }

    /** Opens another chapter: (chapter, start from its end, speak). */
    private var onChapterChange: (Int, Boolean, Boolean) -> Unit = { _, _, _ -> }

    fun setOnChapterChange(listener: (Int, Boolean, Boolean) -> Unit) {
        onChapterChange = listener
    }

    var onProgress: (Int) -> Unit = {}
        private set

    /** A piece's play start. */
    var onChapterStart: (SpokenPiece) -> Unit = {}

    /** The play-bar stop action. */
    private var onStop: () -> Unit = {}

    fun setOnStop(listener: () -> Unit) {
        onStop = listener
    }

    // ── Natural voices ──────────────────────────────────────────────────────

    /** Speaks the natural voices; absent without a voices center. */
    private val speechDriver: VoiceSynthesizer? = voicesCenter?.let { center ->
        VoiceSynthesizer(center, player ?: SourceLineAudioPlayer())
    }

    // The pieces as handed to the natural-voice synthesizer.
    private var items = emptyList<Spoken>()

    /**
     * The engine reading without a natural voice, fixed by the last
     * [voiceSupplier] read — kept so [stop] can halt it mid-sentence.
     */
    private var activeSpeech: SpeechEngine? = null

    private var chapters = emptyList<SpokenPiece>()
    private var currentIndex = 0
    private var speechJob: Job? = null

    /**
     * A generation tag for [speakCurrent]: every restart of the cursor
     * bumps it, and a callback is acted on only while its generation is
     * still the live one.
     */
    private var generation = 0

    /** The title announced when reading starts and ends. */
    var currentTitle = ""

    val playbackState: SpokenPlace? get() = currentChapter?.let { chapter ->
        SpokenPlace(
            chapterIndex,
            bookTitle,
            chapter.offset,
            chapter.length,
            pageIndex,
        )
    }

    fun clearStatus() {
        statusText = null
    }

    fun loadChapters(
        chapters: List<SpokenPiece>,
        chapterIndex: Int,
        chapterTitle: String?,
        index: Int,
        title: String?,
        speakNow: Boolean,
        resolvedLanguage: String?,
    ) {
        this.chapterIndex = index
        this.bookTitle = title
        pageIndex = null
        val language = TextSegmenter.resolveLanguage(chapterTitle, chapters)
        // The spoken-text language comes from the caller when given. Otherwise it is resolved from
        // the pieces alone, while the text's language below also weighs the chapter title.
        spokenText = resolvedLanguage
            ?: VoiceCatalog.normalizeLanguage(TextSegmenter.resolveLanguage(null, chapters))
        voiceName = VoiceCatalog.normalizeLanguage(language)
        // A pending voice survives only while the cursor is already active. A fresh open drops it.
        if (!isActive) pending = false

        // While the language is pending, no natural voice is picked, which leaves the engine path
        // or the status message.
        voice = if (pending) null else voicesCenter?.pickVoice(language)

        // Without a natural voice and without an engine, report the cause
        // instead of speaking.
        if (voice == null && !resolveActiveVoice()) {
            if (voicesCenter != null && VoiceCatalog.hasVoices(voiceName)) {
                // Natural voices exist for this language: load the pieces
                // without speaking and say why.
                playFrom(chapters, chapterIndex, false)
                // With no natural voice held for the language, the user is told to get one.
                // Otherwise the failure report comes first, then the failure description, then
                // whatever status text the engine lookup left.
                val voicePending = voicesCenter.voicesFor(voiceName).isEmpty()
                statusText = if (voicePending) {
                    Localizer.localize(
                        "This computer has no voice of its own. Get a natural voice " +
                            "from Voices below to read aloud.",
                    )
                } else {
                    voicesCenter.takeFailureReport()
                        ?: voicesCenter.describeFailure()
                        ?: statusText
                }
                return
            }
            // The hint is appended to any engine status text with a space. When there is no status
            // text, only the hint remains.
            if (voicesCenter != null) statusText = listOfNotNull(
                statusText,
                Localizer.localize(
                    "Natural voices for 32 languages can be fetched in " +
                        "Settings › Read Aloud.",
                ),
            ).joinToString(" ")
            return
        }
        playFrom(chapters, chapterIndex, speakNow)
    }

    private fun playFrom(chapters: List<SpokenPiece>, index: Int, speakNow: Boolean) {
        // The saved sleep state is cleared before it is restored, so it is applied once, on the
        // first listing after it was set.
        pendingResume?.let { (hash, bookmarked) ->
            pendingResume = null
            restorePosition(hash, bookmarked)
        }
        // This is read before the cursor is marked active below, so the opening announcement plays
        // only when a closed cursor is opened and speaking, not on every chapter load.
        val newOpen = !isActive
        this.chapters = chapters
        items = chapters.indices.map { i ->
            Spoken(
                chapters[i].displayText,
                TextSegmenter.boundaryScore(i, chapters),
            )
        }
        // The start index is clamped into range. With 5 pieces, an index of 9 becomes 4 and an
        // index of -2 becomes 0. An empty list gives 0.
        currentIndex = when {
            chapters.isEmpty() -> 0
            index > chapters.size - 1 -> max(chapters.size - 1, 0)
            else -> max(index, 0)
        }
        setActiveAndRegister(true)
        updateSpeaking(speakNow)
        currentChapter = chapters.getOrNull(currentIndex)
        if (newOpen && speakNow) {
            announcement = Localizer.localize("Reading \u201c%1\$@\u201d aloud.", currentTitle)
        }
        if (!speakNow) return
        // An empty list asked to speak reports the end right away instead of speaking.
        if (chapters.isEmpty()) notifyEmptyList() else speakCurrent()
    }

    /**
     * Pin [h1] for the current language and use it; null hands reading
     * back to the engine, if one is available.
     */
    fun applyVoice(h1: VoiceDescriptor?) {
        voicesCenter?.saveSelection(voiceName, h1)
        pending = false
        // The selection is saved before this check. A null voice with no engine leaves the current
        // voice and status untouched.
        if (h1 == null && !resolveActiveVoice()) return
        voice = h1
        statusText = null
        if (isActive && isSpeaking) speakCurrent()
    }

    /** Stop reading and play a sample of [voice]. */
    fun playWithVoice(voice: VoiceDescriptor) {
        stop()
        speechDriver?.speak(voice.displayName, voice) { played ->
            if (!played) {
                coroutineScope.launch {
                    pending = false
                    this@ReadAloudCursor.voice = voicesCenter?.pickVoice(voiceName)
                }
            }
        }
    }

    /** Re-probe the natural voices and pick again for the current language. */
    fun reloadVoice() {
        voicesCenter?.clearFailures()
        pending = false
        val fresh = voicesCenter?.pickVoice(voiceName)
        // An unchanged pick does not restart speech.
        if (fresh == voice) return
        if (fresh == null && !resolveActiveVoice()) return
        voice = fresh
        // The status text is kept when falling back to the engine, because the engine lookup may
        // have just set it.
        if (fresh != null) statusText = null
        if (isActive && isSpeaking) speakCurrent()
    }

    fun resume() {
        if (!isActive || isSpeaking) return
        updateSpeaking(true)
        speakCurrent()
    }

    /**
     * Make sure an engine is held: reads [voiceSupplier] when none is,
     * showing its status text. Returns whether an engine is available.
     */
    private fun resolveActiveVoice(): Boolean {
        // Once an engine is held, the supplier is not read again, so its status text is not
        // refreshed.
        if (activeSpeech != null) return true
        val (engine, failure) = voiceSupplier()
        activeSpeech = engine
        statusText = failure
        return engine != null
    }

    /** The normalized language of the piece at [index], else the text's. */
    private fun getVoiceLabelAt(index: Int): String? =
        chapters.getOrNull(index)?.language
            ?.let { VoiceCatalog.normalizeLanguage(it) ?: it }
            ?: voiceName

    private fun getVoiceAt(index: Int): VoiceDescriptor? {
        val label = getVoiceLabelAt(index)
        // Pieces in the text's own language reuse the held voice. Other languages pick their own
        // voice unless the text's voice is still pending.
        return if (label == voiceName) voice
        else if (pending) null else voicesCenter?.pickVoice(label)
    }

    /**
     * Asks the sleep tracker whether reading goes on at the piece [index].
     *
     * @return whether reading goes on
     */
    private fun handleCursorState(index: Int): Boolean {
        val atEnd = index >= chapters.size
        val decision = playbackTracker.decide(atEnd)
        when (decision) {
            SleepPresets.Decision.pause -> {
                syncFromTracker()
                // At the end there is no piece to return to, so the index stays in range.
                // Otherwise the cursor rests on the piece about to play, and a resume starts
                // there.
                if (!atEnd) currentIndex = index
                stop()
                return false
            }
            SleepPresets.Decision.nextChapterPaused -> {
                syncFromTracker()
                updateSpeaking(false)
                // Outdate any callback of the run still in flight.
                generation++
                onChapterChange(chapterIndex + 1, false, false)
                return false
            }
            SleepPresets.Decision.goOn -> return true
        }
    }

    /** The end of the pieces. */
    private fun notifyEmptyList() {
        onFinished()
    }

    private fun speakCurrent() {
        val chapter = chapters.getOrNull(currentIndex) ?: return
        val voice = getVoiceAt(currentIndex)
        if (voice != null && speechDriver != null) {
            // The generation is bumped before the old job and engines are halted, so their late
            // callbacks see a stale tag and do nothing.
            generation++
            val genAtSpawn = generation
            speechJob?.cancel()
            activeSpeech?.stop()
            currentChapter = chapter
            pageIndex = null
            onChapterStart(chapter)

            // Gather the following pieces that share this voice into one run.
            var chunkEndExclusive = currentIndex + 1
            while (chunkEndExclusive < chapters.size) {
                if (getVoiceAt(chunkEndExclusive) != voice) break
                chunkEndExclusive++
            }
            val chunkBase = currentIndex
            // The callbacks act on the controller's state from the scope.
            speechDriver.speakChunks(
                items.subList(0, chunkEndExclusive),
                currentIndex,
                voice,
                speed,
                { index ->
                    coroutineScope.launch {
                        if (generation != genAtSpawn) return@launch
                        // A later piece of the run started: the sleep timer may stop here.
                        if (index != chunkBase && !handleCursorState(index)) return@launch
                        currentIndex = index
                        currentChapter = chapters.getOrNull(index)
                        pageIndex = null
                    }
                },
                { completed ->
                    coroutineScope.launch {
                        // After stop() or close() turn speaking off, a late completion must not
                        // start the next piece.
                        if (generation != genAtSpawn || !isSpeaking) return@launch
                        // An incomplete run turns speaking off without calling the stop listener,
                        // and says why: the voice is not on this computer, or it failed to speak.
                        if (!completed) {
                            statusText = if (voicesCenter?.isInstalled(VoiceCatalog.modelFor(voice.engine)) == false) Localizer.localize("These voices are not on this computer yet.")
                                else voicesCenter?.describeFailure() ?: Localizer.localize("The natural voice could not start, and gave no reason.")
                            updateSpeaking(false)
                            return@launch
                        }
                        // The sleep check sits at the run's end index. When that equals the list
                        // size, the tracker is told it is at the end.
                        if (!handleCursorState(chunkEndExclusive)) return@launch
                        if (chunkEndExclusive >= chapters.size) {
                            notifyEmptyList()
                            return@launch
                        }
                        currentIndex = chunkEndExclusive
                        speakCurrent()
                    }
                },
                { offset, _ ->
                    coroutineScope.launch {
                        if (generation == genAtSpawn) pageIndex = offset
                    }
                },
            )
            return
        }

        // Engine path: no natural voice for this piece.
        speechDriver?.cancel()
        val engine = activeSpeech ?: run {
            if (!resolveActiveVoice()) return
            // resolveActiveVoice returned true only after setting activeSpeech to a non-null
            // engine.
            activeSpeech!!
        }
        generation++
        val genAtSpawn = generation
        speechJob?.cancel()
        engine.stop()
        currentChapter = chapter
        pageIndex = null
        onChapterStart(chapter)
        val legacyVoiceName = getVoiceLabelAt(currentIndex)
        speechJob = coroutineScope.launch {
            val failure = withContext(Dispatchers.IO) {
                engine.speak(chapter.displayText, speed, legacyVoiceName) { offset ->
                    coroutineScope.launch { if (generation == genAtSpawn) pageIndex = offset }
                }
            }.let { spoke -> if (spoke) null else Localizer.localize("The computer's voice could not read this.") }
            // speak suspends, so the tag is checked again. A restart or stop during the sentence
            // makes this run quit without touching state.
            if (generation != genAtSpawn) return@launch
            if (failure != null) {
                statusText = failure
                updateSpeaking(false)
                return@launch
            }
            val next = currentIndex + 1
            if (!handleCursorState(next)) return@launch
            if (next >= chapters.size) {
                notifyEmptyList()
                return@launch
            }
            currentIndex = next
            speakCurrent()
        }
    }

    // ── Controls ───────────────────────────────────────────────────────────
    /** Stop reading aloud. Halts both engines and notifies the owner; the
     *  cursor stays active so reading resumes from this spot. Does nothing
     *  when not speaking. */
    fun stop() {
        if (!isSpeaking) return
        updateSpeaking(false)
        generation++
        activeSpeech?.stop()
        speechDriver?.cancel()
        onStop()
    }

    /** Move [delta] pieces; past either end, finish or open the previous chapter. */
    fun moveSentence(delta: Int) {
        if (!isActive) return
        val target = currentIndex + delta
        // Past the last piece, reading finishes. Before the first piece, the previous chapter
        // opens at its end and speaks. In chapter 0 nothing happens.
        if (target !in chapters.indices) {
            if (delta > 0) {
                notifyEmptyList()
            } else if (chapterIndex > 0) {
                onChapterChange(chapterIndex - 1, true, true)
            }
            return
        }
        currentIndex = target
        updateSpeaking(true)
        speakCurrent()
    }

    fun nextChapter() {
        if (isActive) onChapterChange(chapterIndex + 1, false, true)
    }

    /** Back to the previous chapter near the start of this one, else to its start. */
    fun previousChapter() {
        if (!isActive) return
        // Within the first three pieces (indices 0 to 2), this goes to the previous chapter. From
        // index 3 on, it restarts the current chapter at its first piece.
        if (currentIndex <= 2 && chapterIndex != 0) {
            onChapterChange(chapterIndex - 1, false, true)
        } else {
            currentIndex = 0
            updateSpeaking(true)
            speakCurrent()
        }
    }

    fun changeSpeed(value: Float) {
        // For example, 4 becomes 3 and 0.2 becomes 0.5. While speaking, the current piece restarts
        // at the new speed.
        speed = value.coerceIn(0.5f, 3f)
        if (isSpeaking) speakCurrent()
    }

    fun seekTo(pieceIndex: Int) {
        playbackTracker.start(pieceIndex)
        syncFromTracker()
    }

    fun skipChapters() {
        playbackTracker.stopAtChapterEnd()
        syncFromTracker()
    }

    fun resetTracker() {
        playbackTracker.cancel()
        syncFromTracker()
    }

    fun restorePosition(resume: Long?, bookmarked: Boolean) {
        playbackTracker.restore(resume, bookmarked)
        syncFromTracker()
    }

    // This is 0 when no pieces are loaded.
    fun lastEndPosition(): Int = chapters.lastOrNull()?.end ?: 0

    private fun syncFromTracker() {
        sleepDeadline = playbackTracker.deadline()
        sleepAtChapterEnd = playbackTracker.stopsAtChapterEnd()
    }

    /** Announce the end of the book and close the cursor. */
    fun finishBook() {
        announcement = Localizer.localize("The end of \u201c%1\$@\u201d.", currentTitle)
        close()
    }

    /** Halt both engines and reset the cursor. */
    fun close() {
        // Bumping first makes any callback already launched see a stale tag before the state below
        // is cleared.
        generation++
        speechJob?.cancel()
        activeSpeech?.stop()
        speechDriver?.cancel()
        setActiveAndRegister(false)
        updateSpeaking(false)
        chapters = emptyList()
        currentChapter = null
        pageIndex = null
        playbackTracker.cancel()
        syncFromTracker()
        playbackQueue.reset()
    }

    /** Close the cursor and shut the synthesizer down. */
    fun shutdown() {
        // The cursor is closed first so no run is left speaking when the synthesizer shuts down.
        close()
        speechDriver?.shutdown()
    }

    /** Starts this chapter again from its first piece. */
    fun restartChapter() {
        if (!isActive) return
        currentIndex = 0
        updateSpeaking(true)
        speakCurrent()
    }

    /** The voices of this computer's natural voices for the language being read. */
    fun voiceChoices(): List<VoiceDescriptor> = voicesCenter?.voicesFor(voiceName).orEmpty()

    // ── The cursor's state and actions, under the names the read-aloud bar calls them by ──
    fun statusText(): String? = statusText
    fun announcement(): String? = announcement
    fun speed(): Float = speed
    fun voice(): VoiceDescriptor? = voice
    fun stepSentence(delta: Int) = moveSentence(delta)
    fun reset() = close()
    fun startSleepTimer(minutes: Int) = seekTo(minutes)
    fun sleepAtChapterEnd() = skipChapters()
    fun cancelSleepTimer() = resetTracker()
    /** When the sleep timer stops the reading, in epoch milliseconds; null without one. */
    fun resumePosition(): Long? = sleepDeadline
    fun sleepsAtChapterEnd(): Boolean = sleepAtChapterEnd
    /** Whether the next piece is laid out and reading can go on into it. */
    val isReady: Boolean get() = ready
    val isPlaying: Boolean get() = isSpeaking
    fun skipSentence(delta: Int) = moveSentence(delta)
    /** The name of the natural voice reading, or null for the computer's own. */
    val voiceId: String? get() = voice?.name

    // ── …and under the names the reader's dispose handlers read them by ──
    val speaking: Boolean get() = isSpeaking
    val resumePosition: Long? get() = sleepDeadline
    /** Whether the sleep timer pauses the reading at the chapter's end. */
    val isPaused: Boolean get() = sleepAtChapterEnd
    /** Lets the cursor go with its reader: closes it and shuts the synthesizer down. */
    fun release() = shutdown()
}

/** A book's read-aloud cursor, as the reader's dispose handlers name it. */
typealias PlaylistEntry = ReadAloudCursor
