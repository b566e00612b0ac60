package com.garrelia.core.voices

import com.garrelia.core.localization.Localizer
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * All of the natural voices in one place: fetching them, remembering which
 * one each language uses, and loading and keeping their engines open.
 */
class NaturalVoicesCenter(
    val voicesDir: File,
    settingsDir: File,
    /** The scope the fetches run on. */
    private val scope: CoroutineScope,
    private val downloader: VoiceDownloader = VoiceDownloader(),
) : Synthesizer {
    /** How far the fetch of one engine's voices has come. */
    data class Fetching(
        val fraction: Double = 0.0,
        val step: VoiceDownloader.DownloadPhase = VoiceDownloader.DownloadPhase.Downloading,
        val finished: Boolean = false,
        /** Why a finished fetch did not succeed, null when it did. */
        val problem: String? = null,
    )

    private val _fetchProgress = MutableStateFlow<Map<TtsEngine, Fetching>>(emptyMap())
    val fetchProgressFlow: StateFlow<Map<TtsEngine, Fetching>> = _fetchProgress.asStateFlow()

    /** Bumps every time the set of working voices changes. */
    private val _revision = MutableStateFlow(0)
    val revisionFlow: StateFlow<Int> = _revision.asStateFlow()
    private val fetchJobs = HashMap<TtsEngine, Job>()

    /** Per engine, whether a stop of its running fetch has been asked for. */
    private val downloadedFlags = HashMap<TtsEngine, Boolean>()

    private val voicesFile = File(settingsDir, "natural-voices.json")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Language to chosen voice: "natural:" followed by the voice's key, or
     * "system" for the system voice.
     */
    private var selections: Map<String, String> = runCatching {
        // A missing or unreadable file gives an empty map, so every language starts on its first
        // installed voice.
        json.decodeFromString(
            MapSerializer(String.serializer(), String.serializer()),
            voicesFile.readText(),
        )
    }.getOrDefault(emptyMap())

    private val _selectionsFlow = MutableStateFlow(selections)
    private val selectionsFlow: StateFlow<Map<String, String>> = _selectionsFlow.asStateFlow()

    /** Told the size of a pack before it is fetched; a throw stops the fetch. */
    private var onBytes: (Long) -> Unit = { }

    private val voices = HashMap<TtsEngine, NaturalVoiceEngine>()

    /** Engines that could not load; not tried again until cleared. */
    private val failed = HashSet<TtsEngine>()

    /** Every engine's own account of what it has done. */
    val voiceLog = RollingLogFile(File(settingsDir, "voices.log"))

    /** Why the voice last could not start or speak, as the engine gave it. */
    @Volatile
    var failure: Throwable? = null
        private set
    private var failureReported = false

    fun isInstalled(pack: NaturalVoicePack): Boolean =
        VoiceCatalog.isInstalled(pack, voicesDir)

    fun voicesFor(language: String?): List<VoiceDescriptor> =
        VoiceCatalog.installedVoices(language, voicesDir)

    /** The natural voice standing behind a language right now, if any. */
    fun pickVoice(language: String?): VoiceDescriptor? {
        val lang = VoiceCatalog.normalizeLanguage(language) ?: return null
        val installed = voicesFor(lang)
        // Nothing chosen: the first installed voice stands.
        val kept = selections[lang]
            ?: return installed.firstOrNull()
        // "system" was chosen on purpose, so no natural voice is offered even if some are
        // installed.
        if (kept == "system") return null
        // A saved voice that is no longer installed falls back to the first installed voice.
        return installed.firstOrNull { "natural:" + it.voiceKey == kept }
            ?: installed.firstOrNull()
    }

    fun saveSelection(language: String?, voice: VoiceDescriptor?) {
        val lang = VoiceCatalog.normalizeLanguage(language) ?: return
        // A null voice is stored as "system", which pickVoice reads as an explicit choice of the
        // system voice.
        selections = selections + (lang to
            (voice?.let { "natural:" + it.voiceKey } ?: "system"))
        _selectionsFlow.value = selections
        // Write errors are swallowed. The new choice then holds in memory only and is lost on the
        // next start.
        runCatching {
            voicesFile.parentFile?.mkdirs()
            voicesFile.writeText(
                json.encodeToString(
                    MapSerializer(String.serializer(), String.serializer()),
                    selections,
                ),
            )
        }
    }

    /**
     * Brings the voice in on the center's own scope. Nothing happens while a
     * fetch for the engine is running or when the voice is already here.
     */
    fun fetch(pack: NaturalVoicePack, onDone: (kept: Boolean) -> Unit = {}) {
        val existing = fetchJobs[pack.engine]
        // At most one fetch runs per engine; a second call while one is active does nothing and
        // onDone is never called.
        if (existing?.isActive == true) return
        if (isInstalled(pack)) return
        // The size check may refuse the fetch before it starts.
        try {
            // The size check may throw to refuse the fetch. The engine is then marked finished
            // with the exception's message as its problem, onDone gets false, and no job starts.
            onBytes(pack.firstSourceBytes())
        } catch (e: Exception) {
            _fetchProgress.value = _fetchProgress.value +
                (pack.engine to Fetching(1.0, VoiceDownloader.DownloadPhase.Done, true, e.message ?: e.toString()))
            onDone(false)
            return
        }
        // Cleared before each new fetch, so a stop asked for during an earlier fetch does not
        // cancel this one.
        synchronized(downloadedFlags) { downloadedFlags[pack.engine] = false }
        _fetchProgress.value =
            _fetchProgress.value + (pack.engine to Fetching())
        fetchJobs[pack.engine] = scope.launch(Dispatchers.IO) {
            val error = runCatching {
                downloader.fetchVoices(
                    pack,
                    voicesDir,
                    onProgress = { fraction, step ->
                        _fetchProgress.value = _fetchProgress.value +
                            (pack.engine to Fetching(fraction, step))
                    },
                    cancelled = { synchronized(downloadedFlags) { downloadedFlags[pack.engine] == true } },
                )
            }.exceptionOrNull()
            val held = error?.let { e ->
                when (e) {
                    is VoiceDownloader.CancelledException -> "Stopped."
                    is VoiceDownloader.CorruptVoicesException ->
                        e.message
                    is VoiceDownloader.TransientException ->
                        e.message
                    else -> "The voices could not be fetched: " +
                        (e.message ?: e.javaClass.simpleName) + "."
                }
            }
            // A part already fetched is kept, and the message says so.
            val problem = held?.let {
                // True here means the pack is still incomplete on disk, so the partial files are
                // what a later fetch continues from.
                if (VoiceDownloader.hasPartialDownload(pack, voicesDir))
                    "$it What came so far is kept: Continue Getting goes on from there."
                else it
            }
            _fetchProgress.value = _fetchProgress.value +
                (pack.engine to Fetching(
                    1.0,
                    VoiceDownloader.DownloadPhase.Done,
                    finished = true,
                    problem = problem,
                ))
            // Only a successful fetch closes the open engines and bumps the revision, so later
            // loads see the new files.
            if (problem == null) resetEngines()
            onDone(problem == null)
        }
    }

    /** Asks the running fetch for this pack to stop. */
    fun markDone(pack: NaturalVoicePack) {
        synchronized(downloadedFlags) { downloadedFlags[pack.engine] = true }
    }

    fun deleteVoice(pack: NaturalVoicePack) {
        // The engine holds the voice's files open; close it first.
        synchronized(voices) { voices.remove(pack.engine)?.close() }
        VoiceCatalog.modelDir(pack, voicesDir).deleteRecursively()
        // The entry is dropped, so the engine no longer shows a finished or failed fetch.
        _fetchProgress.value = _fetchProgress.value - pack.engine
        resetEngines()
    }

    /**
     * The set of voices has changed: close every open engine, forget which
     * ones failed, and bump the revision.
     */
    private fun resetEngines() {
        synchronized(voices) {
            voices.values.forEach { it.close() }
            voices.clear()
            failed.clear()
        }
        // Bumped even when no engine was open, so watchers always re-read the voice set after a
        // change.
        _revision.value++
    }

    /**
     * The engine behind [engine], opened once and kept open. One that could
     * not load is not tried again until the failures are cleared.
     */
    fun loadEngine(engine: TtsEngine): NaturalVoiceEngine? {
        synchronized(voices) {
            voices[engine]?.let { return it }
            // An engine that failed stays refused until clearFailures or resetEngines empties the
            // set; create is not called again before then.
            if (engine in failed) return null
            val pack = VoiceCatalog.modelFor(engine)
            if (!isInstalled(pack)) return null
            // Cleared first so that, when create returns null, the error left here belongs to this
            // attempt and not an earlier one.
            NaturalVoiceEngine.initError = null
            val synthesizer = NaturalVoiceEngine.create(engine, VoiceCatalog.modelDir(pack, voicesDir))
            if (synthesizer != null) {
                voices[engine] = synthesizer
                voiceLog.appendLine("$engine loaded")
            } else {
                failed += engine
                recordFailure(engine, "could not load", NaturalVoiceEngine.initError)
            }
            return synthesizer
        }
    }

    /** Lets engines that failed to load be tried again. */
    fun clearFailures() { synchronized(voices) { failed.clear() } }

    private fun recordFailure(engine: TtsEngine, verb: String, cause: Throwable?) {
        // Without a cause, the earlier failure stands.
        val seen = cause ?: failure ?: IllegalStateException("$engine gave no reason")
        failure = seen
        // The log says "no reason given" even when an earlier failure is kept as the current one.
        val why = cause?.let { VoiceErrors.describeChain(it) } ?: "no reason given"
        voiceLog.appendLine("$engine $verb: $why")
    }

    /** The failure's description, handed out only once. */
    @Synchronized
    fun takeFailureReport(): String? {
        // After the first report, later calls return null even if a different failure has been
        // recorded since.
        if (failureReported) return null
        val seen = failure ?: return null
        failureReported = true
        return VoiceErrors.describe(seen)
    }

    /** The failure's description, every time it is asked for. */
    fun describeFailure(): String? = failure?.let { VoiceErrors.describe(it) }

    /** Speaks the engine's English sample sentence, to try the voice. */
    fun renderSample(engine: TtsEngine): Tried {
        if (!isInstalled(VoiceCatalog.modelFor(engine))) {
            return Tried(
                FloatArray(0),
                0,
                Localizer.localize("These voices are not on this computer yet."),
            )
        }
        // A sample always retries an engine that earlier failed to load.
        clearFailures()
        // Throws if the catalog lists no English voice for this engine.
        val voice = VoiceCatalog.voices.first {
            it.engine == engine && it.language == "en"
        }
        // Cleared so that the message returned below comes from this attempt only.
        failure = null
        // keepGoing is always true here, so an empty result is always recorded as a failure.
        val spoken = synthesize(voice.displayName, voice, 1f, 0.0) { true }
        // Only a sample with sound in it counts as speech.
        if (spoken != null && !spoken.first.all { abs(it) <= 0.001f }) {
            // For example, 44100 samples at 22050 Hz is logged as "2.00".
            val seconds = String.format(Locale.ROOT, "%.2f", spoken.first.size / spoken.second.toDouble())
            voiceLog.appendLine("$engine tried: $seconds s of speech")
            return Tried(spoken.first, spoken.second, null)
        }
        return Tried(
            FloatArray(0), 0,
            failure?.let { VoiceErrors.describe(it) }
                ?: Localizer.localize("The natural voice could not start, and gave no reason."),
        )
    }

    /** The outcome of speaking one sample sentence. */
    data class Tried(
        val samples: FloatArray,
        val sampleRate: Int,
        val problem: String?,
    ) {
        /**
         * A sample with no problem can still be unusable if it came back with no samples.
         */
        val usable: Boolean get() = problem == null && samples.isNotEmpty()
        /** What this attempt actually said (0 for one that said nothing). */
        val durationSeconds: Double get() =
            if (sampleRate > 0) samples.size / sampleRate.toDouble() else 0.0
    }

    override fun synthesize(
        text: String,
        voice: VoiceDescriptor,
        speed: Float,
        silencePauseSeconds: Double,
        keepGoing: () -> Boolean,
    ): Pair<FloatArray, Int>? {
        // Null when the pack is not installed or the engine is marked failed; neither case records
        // a new failure here.
        val synthesizer = loadEngine(voice.engine) ?: return null
        // Cleared so that what it holds afterwards belongs to this call.
        NaturalVoiceEngine.initError = null
        val samples =
            synthesizer.synthesize(text, voice, speed, silencePauseSeconds, keepGoing)
        if (samples.isEmpty()) {
            // Nothing said while still wanted is a failure.
            if (keepGoing()) recordFailure(voice.engine, "could not speak", NaturalVoiceEngine.initError)
            return null
        }
        return samples to synthesizer.sampleRate
    }

    @Serializable
    private data class Kept(
        val voices: Map<String, String> = emptyMap(),
    )
}
