package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garrelia.core.localization.Localizer
import com.garrelia.core.marian.LanguageResolver
import com.garrelia.core.marian.ModelCatalog
import com.garrelia.core.marian.OnnxTranslator
import com.garrelia.core.marian.TranslationModel
import com.garrelia.core.voices.VoiceCatalog
import com.garrelia.core.voices.VoiceDownloader
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The translation models on this computer (one OPUS-MT model per direction, see [ModelCatalog],
 * under [modelDir]/Translation): which are there, fetching and removing them, and translating
 * with them through [OnnxTranslator]. Nothing leaves the computer but the model downloads.
 */
class TranslationManager(
    val modelDir: File,
    private val scope: CoroutineScope,
    private val downloader: VoiceDownloader = VoiceDownloader(),
) {
    /** Bumped when a model is fetched or removed, so that the screens reading it recompose. */
    var revision by mutableIntStateOf(0)
        private set

    /** The running downloads: their fraction done, by the model's pair ("en-zh"). */
    val downloadProgress: SnapshotStateMap<String, Double> = mutableStateMapOf()

    /** Why the last download failed, or null. */
    var status by mutableStateOf<String?>(null)

    /** The loaded translators, by model name; each is loaded once and kept. */
    private val loaded = HashMap<String, OnnxTranslator>()
    private val loadLock = Mutex()

    /** The folder the models are looked up in: the preset one when set, else this computer's. */
    private val root: File get() = cacheDir ?: modelDir

    /** The model and target token that translate [from] into [into], whether fetched or not. */
    fun findPack(from: String?, into: String?): ModelCatalog.Route? = ModelCatalog.findRoute(from, into)

    fun isDownloaded(model: TranslationModel): Boolean {
        revision
        return ModelCatalog.isInstalled(model, root)
    }

    /** The models on this computer. */
    fun installedModels(): List<TranslationModel> = ModelCatalog.models.filter(::isDownloaded)

    /** The languages a model reads and writes, as "English to Chinese (Simplified)". */
    fun describePack(model: TranslationModel): String = Localizer.localize(
        "%1\$@ to %2\$@",
        languageName(model.from),
        model.languageCodes.joinToString(", ") { languageName(it) },
    )

    /** The name a model is listed under in Storage. */
    fun displayName(model: TranslationModel): String = describePack(model)

    /** Fetches [model] into [modelDir], with its progress in [downloadProgress]. */
    suspend fun download(model: TranslationModel) {
        downloadProgress[model.pair] = 0.0
        status = null
        try {
            withContext(Dispatchers.IO) {
                downloader.fetchVoices(
                    model = model,
                    baseDir = modelDir,
                    onProgress = { fraction, _ -> downloadProgress[model.pair] = fraction },
                    modelsDir = ModelCatalog.getTranslationDir(modelDir),
                )
            }
        } finally {
            downloadProgress.remove(model.pair)
            revision++
        }
    }

    /** Fetches [model] in the background; [onDone] runs once it is on the computer. */
    fun startDownload(model: TranslationModel, onDone: () -> Unit) {
        if (downloadProgress.containsKey(model.pair)) return
        downloadProgress[model.pair] = 0.0
        scope.launch {
            try {
                download(model)
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status = Localizer.localize("The translation could not be downloaded.")
            }
        }
    }

    /** Removes [model] from the computer, closing it first when it is loaded. */
    suspend fun delete(model: TranslationModel) {
        loadLock.withLock { loaded.remove(model.name)?.close() }
        withContext(Dispatchers.IO) { ModelCatalog.deleteModel(model, modelDir) }
        revision++
    }

    /**
     * Translates each of [lines] from [from] into [into]; every line is null when no fetched
     * model translates that pair or the translation fails.
     */
    suspend fun translateAll(lines: List<String>, from: String?, into: String?): List<String?> {
        val route = findPack(from, into)?.takeIf { isDownloaded(it.model) } ?: return lines.map { null }
        return runCatching {
            val translator = translatorFor(route.model)
            withContext(Dispatchers.Default) {
                lines.map { line -> translator.translate(line, route.code, from) { false } }
            }
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            lines.map { null }
        }
    }

    /** Translates one word or passage, telling why not when it can't. */
    suspend fun translate(text: String, from: String?, into: String): LookupResult {
        val route = findPack(from, into)
            ?: return LookupResult.Unavailable(Localizer.localize("There is no translation from this language into %1\$@ yet.", languageName(into)))
        if (!isDownloaded(route.model)) return LookupResult.NeedsModel(route.model)
        return try {
            val translator = translatorFor(route.model)
            LookupResult.Done(withContext(Dispatchers.Default) { translator.translate(text, route.code, from) { false } }.trim())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LookupResult.Failed(e.message ?: Localizer.localize("The translation went wrong."))
        }
    }

    private suspend fun translatorFor(model: TranslationModel): OnnxTranslator = loadLock.withLock {
        loaded[model.name] ?: withContext(Dispatchers.IO) {
            OnnxTranslator(ModelCatalog.getModelDir(model, root))
        }.also { loaded[model.name] = it }
    }

    companion object {
        /**
         * A folder that holds the models already (the `garrelia.translationModels` property);
         * when set, nothing is offered for download and the models are read from it.
         */
        val cacheDir: File? = System.getProperty("garrelia.translationModels")?.let(::File)

        private val http = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build()

        /** Whether the models' download server answers; asked before telling that a pair can't be fetched. */
        fun canDownload(): Boolean = runCatching {
            http.newCall(Request.Builder().url(VoiceCatalog.baseUrl).head().build()).execute().use { true }
        }.getOrDefault(false)

        /** A language's name in the interface's language. */
        fun languageName(code: String): String = LanguageResolver.getLanguageDisplayName(code)
    }
}
