package com.garrelia.core.readers

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Quiz flow: the offer, the running quiz, the result, and the offline
 * fallbacks.
 */
class QuizSession(
    private val clientProvider: () -> ReadersClient,
    private val scope: CoroutineScope,
    private val store: OfflineQuizStore? = null,
    /** Called whenever the session's state changes. */
    var onChanged: () -> Unit = {},
) {
    /** Called whenever a new offer is set. */
    var offerListener: (QuizOffer) -> Unit = { ignoreOffer(it) }

    /** The current offer, from the server or the offline cache. */
    var offer: QuizOffer? = null
        // The listener is called only for a non-null offer.
        private set(value) {
            field = value
            value?.let { offerListener(it) }
        }

    enum class QuizState { choosing, playing, finished }

    var state: QuizState = QuizState.choosing
        private set
    /** The running quiz. */
    var play: QuizPlay? = null
        private set
    var questionIndex: Int = 0
        private set
    /** Chosen answer and its correctness, keyed by question id. */
    var answers: Map<Int, Pair<Int, QuizAnswer>> = emptyMap()
        private set
    var secondsLeft: Int = 0
        private set
    /** The result; null while playing, set once finished. */
    var result: QuizResult? = null
        private set
    /** True when the quiz was finished autonomously, e.g. on timeout. */
    var isResuming: Boolean = false
        private set
    /** True mientras hay una peticion en curso. */
    var isLoading: Boolean = false
        private set
    var error: String? = null
        private set
    /** Local skip list. Lives through both timed and offline quizzes. */
    var skippedIds: Set<Int> = emptySet()
        private set
    /**
     * Partidas restantes de la oferta al empezar la partida; null sin oferta.
     */
    var maxIndex: Int? = null
        private set
    /** Language code the quiz is drawn in; defaults to English. */
    var offlineLanguage: String = "en"
    /**
     * Edicion elegida: "world" o "home".
     */
    var section: String = "world"
    /**
     * True when the offer came from the local cache because the network was
     * unreachable.
     */
    var isOffline: Boolean = false
        private set
    /** Reachability probe; when it reports offline, the session falls back to cached packs. */
    var connectedCheck: () -> Boolean = { alwaysOnline() }
    /**
     * Download progress while a pack is being fetched; null when idle.
     */
    var progress: Double? = null
        private set
    /**
     * Notified when an online quiz starts and when it ends.
     */
    var playListener: QuizTimerListener? = null

    /** Last pack loaded, keyed by edition and language; see [loadPack]. */
    private var cachedPack: Pair<String, QuizPack>? = null
    private var deadlineMillis: Long = 0L
    private var timerJob: Job? = null

    /**
     * True when the running quiz is played offline from a local pack.
     */
    val isUntimed: Boolean
        get() = play?.isInvalid ?: false

    /** Rounds allowed per day offline. */
    val offlineLimit: Int
        get() = store?.log?.dailyLimit ?: 14

    /** Rounds already played offline. */
    val offlineCount: Int
        get() = store?.log?.plays?.size ?: 0

    /** True when an offline store is available. */
    val hasStore: Boolean
        get() = store != null

    /** The held pack of the edition in focus, if any. */
    val held: OfflineQuizStore.Held?
        get() = store?.let { s ->
            s.books[OfflineQuizStore.keyFor(currentSection(), offlineLanguage)]
        }

    /** Whether [section] can be played: always online, offline only when packs exist for it. */
    fun hasOfflineFor(section: String): Boolean {
        // Online every edition is playable.
        if (!isOffline) return true
        return store?.languagesFor(section)?.isNotEmpty() == true
    }

    /** True when the home edition has something to play. */
    val hasContent: Boolean
        get() = if (isOffline) hasOfflineFor("home") else !offer?.homeLanguages.isNullOrEmpty()

    /**
     * Edicion efectiva: "home" si la seccion elegida es casa y hay contenido
     * de casa, "world" en otro caso.
     */
    private fun currentSection(): String =
        if (section == "home" && hasContent) "home" else "world"

    /** Languages the quiz can be played in right now, independent of state. */
    val availableLanguages: List<String>
        get() {
            if (isOffline) return store?.languagesFor(currentSection()) ?: emptyList()
            // Home uses homeLanguages. World uses worldLanguages, then languages, and "en" covers
            // both when nothing is set.
            return (if (currentSection() == "home") offer?.homeLanguages
                else offer?.worldLanguages ?: offer?.languages)
                // Before the offer loads there are no editions yet, so fall back on English.
                ?: listOf("en")
        }

    /**
     * True when the first size's world reward is 1.5 times its home reward, or
     * there is nothing to compare.
     */
    val isStandardRatio: Boolean
        get() {
            val offer = offer ?: return true
            val s = offer.sizes.firstOrNull() ?: return true
            val home = s.homeReward
            if (home == null || home <= 0) return true
            // Floating-point compare with a 0.001 tolerance. Reward 3.0 against home 2.0 gives
            // 1.5, so true. A missing or non-positive home value counts as standard rather than
            // dividing by it.
            return kotlin.math.abs(s.reward / home - 1.5) < 0.001
        }

    /**
     * Keeps [offlineLanguage] if it is available; otherwise picks the best
     * match for [code], or the first available language.
     */
    fun chooseLanguage(code: String) {
        val available = availableLanguages
        if (available.isNotEmpty() && offlineLanguage !in available) {
            val match = TimeFormatter.matchLanguage(code, available)
            // matchLanguage can return "en" even when it is not available, so the first available
            // language is used instead.
            offlineLanguage = if (match in available) match else available[0]
        }
    }

    /** Valor de un tamano de ronda para la edicion en foco. */
    fun getSizeValue(size: QuizOffer.Size): Double =
        sizeValueFor(size, currentSection())

    private fun sizeValueFor(size: QuizOffer.Size, edition: String?): Double =
        if (edition == "home") size.homeReward ?: size.reward else size.reward

    fun hasEnoughCredits(rounds: Int): Boolean {
        // Server plays are required even offline. Credits then come from the held pack instead of
        // the offer.
        val hasServerPlays = offer?.let { go -> if (go.playsLeft > 0) go else null } != null
        if (!hasServerPlays) return false
        return if (isOffline) (held?.questions ?: 0) >= rounds else (offer?.questions ?: 0) >= rounds
    }

    // -- Offer and play-start API calls ---

    private fun noConnectionError(): ApiException =
        ApiException(0, "unreachable", "There is no connection to the internet.")

    /**
     * Pide la oferta al backend y reanuda la partida abierta, si la hay.
     */
    suspend fun loadOffer() {
        if (!connectedCheck()) {
            handleError(noConnectionError())
            notifyChanged()
            return
        }
        try {
            val fetchedOffer = QuizApi.fetchOffer(clientProvider())
            offer = fetchedOffer
            isOffline = false
            error = null
            store?.let { s -> s.updateLog { attachOffer(fetchedOffer, it) } }
            val open = fetchedOffer.open
            // A server-open quiz is resumed only if nothing is playing locally. Otherwise a saved
            // offline quiz is restored, if there is one.
            if (state != QuizState.playing && open != null) {
                // Resume the quiz the server still has open.
                startPlay(open)
            } else {
                openOfflinePlay()
            }
            store?.let { s -> s.refreshPacks(clientProvider()) }
        } catch (e: ApiException) {
            // Only "unreachable" switches to the cached offer. Other API errors just show their
            // message.
            if (e.code == "unreachable") handleError(e) else error = e.message
        } catch (e: Exception) {
            error = e.message
        }
        notifyChanged()
    }

    /**
     * Falls back to the cached offer when packs are stored locally; otherwise
     * shows the error.
     */
    private fun handleError(error: ApiException) {
        // Falls back only when at least one pack is stored and the log yields an offer. Otherwise
        // only the message is shown.
        val remaining = store?.takeIf { it.books.isNotEmpty() }?.log?.getRemainingOffer()
        if (remaining == null) {
            this.error = error.message
            return
        }
        isOffline = true
        offer = remaining
        this.error = null
        // Land on an edition that actually has packs instead of one with nothing to show.
        if (!hasOfflineFor(section)) {
            // Flips to the other edition without checking that it has packs either.
            section = if (section == "home") "world" else "home"
        }
        openOfflinePlay()
        scope.launch { ensurePack() }
    }

    suspend fun ensurePack() {
        if (isOffline) loadPack()
    }

    /**
     * Fetches a pack from the local bank, caching the most recently picked one
     * so consecutive rounds do not hit the disk twice.
     */
    private suspend fun loadPack(): QuizPack? {
        val s = store ?: return null
        val section = currentSection()
        val language = offlineLanguage
        val key = OfflineQuizStore.keyFor(section, language)
        // A hit only when edition and language both match. This returns from loadPack itself.
        cachedPack?.let { (cachedKey, cached) -> if (cachedKey == key) return cached }
        val pack = withContext(Dispatchers.IO) { s.loadPack(section, language) }
            ?: return null
        cachedPack = key to pack
        return pack
    }

    /** Pulls the pack of the edition in focus into the local bank. */
    suspend fun downloadPacks() {
        val s = store ?: return
        // One download at a time.
        if (isLoading) return
        isLoading = true
        progress = 0.0
        notifyChanged()
        try {
            QuizApi.fetchQuizPack(
                clientProvider(), currentSection(), offlineLanguage,
                onProgress = ::reportProgress,
            )?.let { pack ->
                s.savePack(pack)
                // Keyed by the pack's own edition and language, so the next loadPack for them
                // skips the disk.
                cachedPack = OfflineQuizStore.keyFor(pack.edition, pack.language) to pack
            }
            error = null
        } catch (e: Exception) {
            error = e.message
        } finally {
            isLoading = false
            // Cleared on success and on failure.
            synchronized(this) { progress = null }
            notifyChanged()
        }
    }

    /**
     * Deletes the stored pack of the edition in focus.
     */
    fun clearOfflinePlay() {
        store?.deletePack(currentSection(), offlineLanguage)
        // Dropped so the deleted pack is not served from memory.
        cachedPack = null
        notifyChanged()
    }

    /** Restores the saved offline quiz, if any. */
    private fun openOfflinePlay() {
        val play = store?.log?.open ?: return
        if (state == QuizState.playing) return
        // This goes negative once the saved deadline has passed. It is clamped to 0, so the timer
        // ends the restored quiz with resuming = true on its first tick.
        val remainingSeconds = ((play.endsAt - System.currentTimeMillis()) / 1000).toInt()
        startPlay(play.play.copy(seconds = maxOf(remainingSeconds, 0)))
    }

    /**
     * Captures the running pack quiz, so it can be restored if the app goes
     * away before it is finished. Online plays are not recorded here.
     */
    private fun saveOfflinePlay() {
        val play = play ?: return
        // Only plays with isInvalid set are captured. Online quizzes are resumed from the server
        // instead.
        if (!play.isInvalid) return
        val saved = play.copy(answers = answersByKey(), hinted = skippedIds.sorted())
        // endsAt keeps the absolute deadline, which openOfflinePlay turns back into remaining
        // seconds.
        val open = OfflineOpenPlay(play = saved, endsAt = deadlineMillis)
        store?.updateLog { attachOpenPlay(open, it) }
    }

    // -- Chosen answers keyed by question id
    private fun answersByKey(): Map<String, Int> =
        answers.entries.associate { it.key.toString() to it.value.first }

    /**
     * Ends the running quiz and starts another of the same size if plays
     * remain.
     */
    suspend fun advanceRound() {
        // The size is taken before endPlay, because the next round has to match the finished one.
        val size = play?.questions?.size ?: return
        if (state != QuizState.playing) return
        endPlay(resuming = false)
        // The next round needs a result with plays left. A failed server finish on a not fully
        // answered quiz leaves result null, so no new round starts.
        if ((result?.playsLeft ?: 0) <= 0) return
        startQuiz(size)
    }

    fun reset() {
        state = QuizState.choosing
        play = null
        result = null
        notifyChanged()
    }

    fun cancelTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    fun startPlay(play: QuizPlay) {
        this.play = play
        // Saved answers are keyed by the question id as a string, matching answersByKey.
        answers = play.questions.mapNotNull { q ->
            val idx = play.answers?.get(q.id.toString()) ?: return@mapNotNull null
            // A saved answer without its correct value cannot be scored, so it is left open.
            val correct = q.answer ?: return@mapNotNull null
            q.id to (idx to QuizAnswer(correct = idx == correct, answer = correct))
        }.toMap()
        skippedIds = play.hinted?.toSet() ?: emptySet()
        // Plays left at the moment the quiz is started or restored. Without an offer it is null.
        maxIndex = offer?.playsLeft
        // A restored quiz resumes at its first unanswered question.
        val firstUnanswered = play.questions.indexOfFirst { it.id !in answers }
        // A fully answered quiz lands on the last question. An empty one lands on 0.
        questionIndex = if (firstUnanswered >= 0) firstUnanswered
            else maxOf(play.questions.size - 1, 0)
        result = null
        isResuming = false
        startTimer(play.seconds)
        // The timer listener hears only about online quizzes.
        if (!play.isInvalid) playListener?.onTimeUpdate(play.play, deadlineMillis)
    }

    // Counts down against an absolute deadline so the timer does not drift,
    // also after the app was resumed.
    private fun startTimer(seconds: Int) {
        // Long arithmetic keeps large second counts from overflowing Int.
        deadlineMillis = System.currentTimeMillis() + seconds * 1000L
        secondsLeft = seconds
        state = QuizState.playing
        timerJob?.cancel()
        timerJob = scope.launch {
            // The loop also stops when endPlay or reset moves the state away from playing.
            while (isActive && state == QuizState.playing) {
                delay(500)
                // Round up so the last second is shown until it runs out.
                val remaining = maxOf(0, (deadlineMillis - System.currentTimeMillis() + 999) / 1000).toInt()
                if (remaining != secondsLeft) {
                    secondsLeft = remaining
                    notifyChanged()
                }
                if (remaining == 0) {
                    timerJob = null
                    endPlay(resuming = true)
                    break
                }
            }
        }
        notifyChanged()
    }

    // -- Quizzes playing ---

    suspend fun startQuiz(quizSize: Int) {
        // Ignore a second start while a request is in flight.
        if (isLoading) return
        // If the fallback succeeds, isOffline is now true and the pack branch below runs.
        // Otherwise the online call is still attempted.
        if (!isOffline && !connectedCheck()) handleError(noConnectionError())
        if (isOffline) {
            startFromPack(quizSize)
            return
        }
        isLoading = true
        notifyChanged()
        try {
            val quiz = QuizApi.startQuiz(clientProvider(), quizSize, offlineLanguage, currentSection())
            // Computed from the playsLeft of the offer BEFORE the quiz started.
            maxIndex = offer?.let { o -> maxOf(o.playsLeft - 1, 0) }
            play = quiz
            questionIndex = 0
            answers = emptyMap()
            skippedIds = emptySet()
            result = null
            isResuming = false
            error = null
            startTimer(quiz.seconds)
            playListener?.onTimeUpdate(quiz.play, deadlineMillis)
        } catch (e: ApiException) {
            when (e.code) {
                // Local state is stale: a quiz is already open. Re-sync from the server instead.
                "quiz_open" -> { isLoading = false; loadOffer() }
                "unreachable" -> {
                    handleError(e)
                    // Once the cache fallback took effect, the requested quiz starts from a pack,
                    // so the start is not lost.
                    if (isOffline) startFromPack(quizSize)
                }
                else -> error = e.message
            }
        } catch (e: Exception) {
            error = e.message
        } finally {
            isLoading = false
            notifyChanged()
        }
    }

    private suspend fun startFromPack(quizSize: Int) {
        isLoading = true
        notifyChanged()
        val pack = loadPack()
        isLoading = false
        // handleError may already have restored a saved offline quiz through openOfflinePlay. A
        // new one is not started over it.
        if (pack == null || state == QuizState.playing) {
            notifyChanged()
            return
        }
        // Used when no offer size matches quizSize: 480 * 60 = 28800 seconds.
        val minutes = offer?.sizes?.firstOrNull { it.questions == quizSize }?.minutes ?: 480
        val seconds = minutes * 60
        play = QuizPlay(
            play = -1,  // offline marker, never sent to the server
            edition = pack.edition,
            language = pack.language,
            seconds = seconds,
            questions = pack.selectQuestions(quizSize),
        )
        maxIndex = offer?.let { o -> maxOf(o.playsLeft - 1, 0) }
        questionIndex = 0
        answers = emptyMap()
        skippedIds = emptySet()
        result = null
        isResuming = false
        error = null
        startTimer(seconds)
        saveOfflinePlay()
    }

    /**
     * Answers the current question. When the question carries its correct
     * value it is marked locally; otherwise the server is asked for it.
     * Re-entry is blocked while the online call is in flight.
     */
    suspend fun submitAnswer(index: Int) {
        val play = play ?: return
        val question = currentQuestion ?: return
        // One answer per question. No answering while an online verdict is pending.
        if (state != QuizState.playing || question.id in answers || isLoading) return
        val correct = question.answer
        if (correct != null) {
            answers = answers + (question.id to (index to QuizAnswer(index == correct, correct)))
            notifyChanged()
            if (play.isInvalid) {
                saveOfflinePlay()
                return
            }
            // The verdict is already shown. The server call runs in the background, and its
            // failure is dropped.
            scope.launch { runCatching { QuizApi.submitAnswer(clientProvider(), play.play, question.id, index) } }
            return
        }
        isLoading = true
        notifyChanged()
        try {
            val response = QuizApi.submitAnswer(clientProvider(), play.play, question.id, index)
            answers = answers + (question.id to (index to response))
        } catch (e: ApiException) {
            // The server has closed the quiz, so it is ended locally as if by timeout.
            if (e.code == "quiz_over") {
                isLoading = false
                endPlay(resuming = true)
            } else {
                error = e.message
            }
        } catch (e: Exception) {
            error = e.message
        } finally {
            isLoading = false
            notifyChanged()
        }
    }

    /**
     * Skips a question that shows a hint, keeping it open for a second pass.
     * Local and instant: a skipped question has no verdict to wait for.
     */
    fun skipQuestion() {
        val play = play ?: return
        val question = currentQuestion ?: return
        // Only questions with a hint can be skipped, and each one only once.
        if (state != QuizState.playing || question.hint == null || question.id in skippedIds) return
        skippedIds = skippedIds + question.id
        notifyChanged()
        if (play.isInvalid) {
            saveOfflinePlay()
            return
        }

        scope.launch { runCatching { QuizApi.submitHint(clientProvider(), play.play, question.id) } }
    }

    fun nextQuestion() {
        val play = play ?: return
        if (questionIndex < play.questions.size - 1) {
            questionIndex += 1
            notifyChanged()
        }
    }

    val isLastQuestion: Boolean
        get() {
            val play = play ?: return true
            return questionIndex >= play.questions.size - 1
        }

    /** Question under the cursor, if a quiz is running. */
    val currentQuestion: QuizQuestion?
        get() {
            val play = play ?: return null
            return play.questions.getOrNull(questionIndex)
        }

    /** Chosen answer and its correctness for the current question, if any. */
    val currentAnswer: Pair<Int, QuizAnswer>?
        get() = currentQuestion?.let { question -> answers[question.id] }

    /**
     * Correct answers so far, counted locally.
     */
    val countAnswered: Int
        get() = answers.values.count { it.second.correct }

    /** Pass mark without skips; 60 when no offer is loaded. */
    val timeLimit: Int
        get() = offer?.passPercent ?: 60
    /** Pass mark once a question was skipped; 75 when the offer has none. */
    val scoreTarget: Int
        get() = offer?.hintPassPercent ?: 75
    /** Pass mark the quiz has to meet; tightens as soon as a question is skipped. */
    val activeLimit: Int
        get() = if (skippedIds.isEmpty()) timeLimit else scoreTarget
    /** Language the running quiz is displayed in. */
    val resumeLanguage: String
        get() = play?.language ?: offlineLanguage
    /**
     * True when the unanswered questions can no longer put the score above the
     * pass bar.
     */
    val hasOutOfRange: Boolean
        get() {
            val play = play ?: return false
            if (state != QuizState.playing || play.questions.isEmpty()) return false
            val wrong = answers.size - countAnswered
            val remaining = play.questions.size - wrong
            // Best reachable share, assuming every open question is answered correctly. With 10
            // questions, 3 wrong and a bar of 75: 7 / 10 = 0.7 < 0.75, so true. The 1e-9 margin
            // keeps an exact tie, such as 6 / 10 against 60, counted as still reachable.
            return remaining.toDouble() / play.questions.size < activeLimit / 100.0 - 1e-9
        }

    /**
     * Ends the quiz: offline plays are scored locally, online ones by the
     * server.
     */
    suspend fun endPlay(resuming: Boolean = false) {
        val play = play ?: return
        if (state != QuizState.playing) return
        timerJob?.cancel()
        timerJob = null
        isResuming = resuming
        if (play.isInvalid) {
            finishPlay(play)
            return
        }
        // Maps question id to chosen index, without the verdicts.
        val payload = answers.mapValues { (_, value) -> value.first }
        // Only when every question carries its correct value can the result be built before the
        // server replies. The server result then replaces it.
        val fullyAnswered = play.questions.all { it.answer != null }
        if (fullyAnswered) {
            // Score locally so the result shows before the server answers.
            val size = offer?.sizes?.firstOrNull { it.questions == play.questions.size }
            // The home edition pays the home value when the size has one. Otherwise it pays the
            // reward.
            val defaultReward = if (size != null) sizeValueFor(size, play.edition) else 0.0
            val dailyBonus = if (play.edition == "home") offer?.homeDailyReward else null
            result = QuizResult.create(
                correct = countAnswered, answered = answers.size, questions = play.questions.size,
                available = defaultReward, offer = offer, hinted = skippedIds.isNotEmpty(),
                dailyRewardOverride = dailyBonus,
            )
            state = QuizState.finished
        }

        // Tell the listener the quiz has ended.
        playListener?.onMinutesLeft(play.play)
        // Set while the finish call runs, even when a local result is already shown.
        isLoading = true
        notifyChanged()

        try {
            // The server result replaces any local one.
            result = QuizApi.finishQuiz(clientProvider(), play.play, payload, skippedIds)
            state = QuizState.finished
            error = null
            // If the refresh fails, the previous offer is kept.
            offer = runCatching { QuizApi.fetchOffer(clientProvider()) }.getOrNull() ?: offer
        } catch (e: Exception) {
            // When a local result already exists, a failed finish call shows no error and the
            // local score stands.
            if (!fullyAnswered) error = e.message
            state = QuizState.finished
        } finally {
            isLoading = false
            notifyChanged()
        }
    }

    private fun finishPlay(play: QuizPlay) {
        val size = offer?.sizes?.firstOrNull { it.questions == play.questions.size }
        val defaultReward = if (size != null) sizeValueFor(size, play.edition) else 0.0
        val dailyBonus = if (play.edition == "home") offer?.homeDailyReward else null
        val result = QuizResult.create(
            correct = countAnswered, answered = answers.size,
            questions = play.questions.size, available = defaultReward,
            offer = offer, hinted = skippedIds.isNotEmpty(), dailyRewardOverride = dailyBonus,
        )
        // Gets a fresh random id and the local date. attachQuizPlay also clears the saved open
        // play.
        val recorded = OfflineQuizPlay(
            id = UUID.randomUUID().toString(),
            day = LocalDate.now().toString(),
            edition = play.edition ?: "world",
            language = play.language ?: offlineLanguage,
            size = play.questions.size,
            questions = play.questions.map { it.id },
            answers = answersByKey(),
            hinted = skippedIds.sorted(),
            reward = result.reward,
        )
        store?.updateLog { attachQuizPlay(recorded, it) }
        // Refresh the offer from the updated log.
        store?.log?.getRemainingOffer()?.let { offer = it }
        this.result = result
        state = QuizState.finished
        notifyChanged()
    }

    // Hooks --

    /** Tells the view layer that the state changed. */
    internal fun notifyChanged() { onChanged() }

    /** Publishes download progress on the session's scope. */
    internal fun reportProgress(value: Double) {
        scope.launch {
            progress = value
            notifyChanged()
        }
    }

    private fun ignoreOffer(offer: QuizOffer) {}

    /** Default reachability probe. */
    private fun alwaysOnline(): Boolean = true

    private fun attachOffer(offer: QuizOffer, to: OfflineQuizLog): OfflineQuizLog =
        to.withHeardOffer(offer)

    private fun attachOpenPlay(open: OfflineOpenPlay, to: OfflineQuizLog): OfflineQuizLog =
        to.copy(open = open)

    private fun attachQuizPlay(play: OfflineQuizPlay, to: OfflineQuizLog): OfflineQuizLog =
        to.withPlay(play).copy(open = null)

    // -- Formatting helpers
    companion object TimeFormatter {
        fun formatClock(seconds: Int): String =
            if (seconds >= 3600) {
                "%d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
            } else {
                "%d:%02d".format(seconds / 60, seconds % 60)
            }

        fun formatDuration(secondsRaw: Int): String {
            val seconds = maxOf(secondsRaw, 0)
            // 3661 gives "1 hour, 1 minute, 1 second". 0 or a negative value gives "0 seconds".
            val parts = listOfNotNull(
                (seconds / 3600).takeIf { it > 0 }?.pluralize("hour"),
                ((seconds / 60) % 60).takeIf { it > 0 }?.pluralize("minute"),
                (seconds % 60).takeIf { it > 0 }?.pluralize("second"),
            )
            return if (parts.isEmpty()) 0.pluralize("second") else parts.joinToString(", ")
        }

        fun formatMinutes(minutes: Int): String {
            val hours = minutes / 60
            val rest = minutes % 60
            // 90 gives "1 hour 30 minutes". 120 gives "2 hours". 0 gives "0 minutes".
            val parts = listOfNotNull(
                hours.takeIf { it > 0 }?.pluralize("hour"),
                rest.takeIf { it > 0 || hours == 0 }?.pluralize("minute"),
            )
            return parts.joinToString(" ")
        }

        fun formatAmount(value: Double): String =
            BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

        /**
         * Returns [current] if available, else the first available language
         * with the same base, else English.
         */
        fun matchLanguage(current: String, available: List<String>): String {
            if (current in available) return current
            val base = current.substringBefore('-')
            // "pt-BR" against ["pt-PT"] gives "pt-PT". With no match the result is "en", even if
            // "en" is not available.
            return available.firstOrNull { it == base || it.startsWith("$base-") } ?: "en"
        }

        // 1 stays singular. Every other count, 0 included, takes an "s".
        private fun Int.pluralize(unit: String): String =
            "$this $unit" + if (this == 1) "" else "s"
    }
}
