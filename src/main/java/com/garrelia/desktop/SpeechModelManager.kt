package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.AudioAligner
import com.garrelia.core.media.HearingModel
import com.garrelia.core.media.HearingModels
import com.garrelia.core.media.HeardResult
import com.garrelia.core.media.TranscriptAligner.TimedWord
import com.garrelia.core.reader.LanguageCodes
import com.garrelia.core.voices.VoiceDownloader
import com.sun.jna.Pointer
import java.io.File
import java.io.IOException
import java.nio.ShortBuffer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Downloads the on-device speech recognition model for the reader's language and uses it
 * to find the narrator's words in an audiobook.
 */
class SpeechModelManager(
  val modelDir: File,
  private val stateFile: File,
  private val scope: CoroutineScope,
  val models: List<HearingModel> = HearingModels.models,
  private val voices: VoiceDownloader = VoiceDownloader(),
) : AudioAligner, AutoCloseable {

  /** Bumped when a model is downloaded or deleted, so readers of [modelInstalled] recompose. */
  var revision by mutableIntStateOf(0)
    private set

  /** Model name to 0..1, for models being downloaded now. */
  val downloadProgress: SnapshotStateMap<String, Double> = mutableStateMapOf()

  /** A status message, such as a failed download. */
  var status by mutableStateOf<String?>(null)

  private val dismissed = ConcurrentHashMap<String, Boolean>()

  override fun permissionNotice(): String =
    Localizer.localize(
      "Speech recognition isn’t downloaded, so the audiobook is placed by its chapters, which may be some way from the words said; or turn the pages yourself.",
    )

  /** Explains that [tag]'s speech cannot be recognised on this computer. */
  override fun normalize(tag: String, unrecognized: Boolean): String =
    Localizer.localize(
      "This computer cannot recognise %1\$@ speech, so the audiobook is placed by its chapters, which may be some way from the words said. You can turn the pages yourself instead.",
      tag,
    )

  /** The loaded native model and the name of the model it was loaded from. */
  private var loadedModel: Pair<String, Pointer>? = null

  /** Serialises recognition and the freeing of the loaded model. */
  private val modelLock = Mutex()

  /** Whether the recognition offer was already made; kept in [stateFile]. */
  private var asked: Boolean = runCatching {
    // A missing or unreadable state file counts as not asked.
    Json.parseToJsonElement(stateFile.readText()).jsonObject["asked"]?.jsonPrimitive?.boolean
  }.getOrNull() ?: false

  /** [language]'s model when recognition works here and the model isn't installed yet. */
  fun pendingModel(language: String?): HearingModel? {
    val model = model(language) ?: return null
    return if (isSupported() && !modelInstalled(model)) model else null
  }

  /** [language]'s model when it should be offered: needed, not offered before, and not downloading now. */
  fun offeredModel(language: String?): HearingModel? {
    val model = pendingModel(language) ?: return null
    return if (asked || downloadProgress.containsKey(model.name)) null else model
  }

  /** The one-time offer, said in plain words. */
  fun downloadPrompt(model: HearingModel): String = Localizer.localize(
    "To start at the very words on the page and keep them marked, the app listens to the audiobook with speech recognition on this computer. It is downloaded first, about %1\$@ MB; nothing is sent anywhere.",
    HearingModels.sizeMb(model),
  )

  fun downloadLabel(model: HearingModel): String =
    Localizer.localize("Download Speech Recognition (about %1\$@ MB)", HearingModels.sizeMb(model))

  /** Records that the offer was made. */
  fun markAsked() {
    asked = true
    // A failed write is ignored; asked stays true for this run only.
    runCatching {
      stateFile.parentFile?.mkdirs()
      stateFile.writeText(buildJsonObject { put("asked", true) }.toString())
    }
  }

  /** Asks the ongoing download of [model] to stop. */
  fun markUnavailable(model: HearingModel) {
    dismissed[model.name] = true
  }

  /** Frees [model] if it is loaded and deletes it from disk. */
  fun releaseModel(model: HearingModel) {
    // Taken out of loadedModel under the same lock as loadModel and close, so the pointer is freed
    // only once.
    val freed = synchronized(this) {
      val held = loadedModel?.takeIf { it.first == model.name }?.second
      if (held != null) loadedModel = null
      held
    }
    // The free waits for modelLock, so it never runs while a recognition is using this pointer;
    // launching keeps releaseModel from suspending.
    if (freed != null) scope.launch { modelLock.withLock { VoskLoader.instance.vosk_model_free(freed) } }
    HearingModels.deleteModel(model, modelDir)
    revision += 1
  }

  /** True once [model] is on disk. */
  fun modelInstalled(model: HearingModel): Boolean {
    // Read so that callers in Compose recompose after downloads and deletions.
    revision
    return HearingModels.isInstalled(model, modelDir)
  }

  /** Downloads [model], reporting progress in [downloadProgress]. */
  suspend fun download(model: HearingModel) {
    // Clears an earlier stop request so a restarted download isn't cancelled at once.
    dismissed.remove(model.name)
    downloadProgress[model.name] = 0.0
    status = null
    try {
      withContext(Dispatchers.IO) {
        voices.fetchVoices(
          model = model,
          baseDir = modelDir,
          onProgress = { fraction, _ -> downloadProgress[model.name] = fraction },
          modelsDir = HearingModels.hearingDir(modelDir),
          cancelled = { dismissed[model.name] == true },
        )
      }
    } finally {
      // Runs on success and failure alike, and the revision bump lets modelInstalled readers see
      // the new state.
      downloadProgress.remove(model.name)
      revision += 1
    }
  }

  /** Downloads [model] in the background; [onDone] runs once the download succeeds. */
  fun startDownload(model: HearingModel, onDone: () -> Unit) {
    if (downloadProgress.containsKey(model.name)) return
    // Marked before launching so a second call returns here before download() starts.
    downloadProgress[model.name] = 0.0
    scope.launch {
      try {
        download(model)
        onDone()
      } catch (e: CancellationException) {
        // Coroutine cancellation must propagate, not be turned into a status.
        throw e
      } catch (e: Exception) {
        // A download stopped on request is not reported as a failure.
        if (e !is VoiceDownloader.CancelledException) {
          status = Localizer.localize("Speech recognition could not be downloaded.")
        }
      }
    }
  }

  override suspend fun align(
    audio: File,
    start: Double,
    duration: Double,
    language: String?,
    diarize: Boolean,
  ): HeardResult {
    val model = model(language)?.takeIf { isSupported() }
      ?: return HeardResult.Unsupported(language ?: "?")
    // The model is still being downloaded.
    if (downloadProgress.containsKey(model.name)) {
      return HeardResult.Failed("speech recognition is being downloaded")
    }
    if (!HearingModels.isInstalled(model, modelDir)) return HeardResult.NotAllowed
    return modelLock.withLock {
      withContext(Dispatchers.IO) {
        val loaded = try {
          loadModel(model)
        } catch (e: LinkageError) {
          // LinkageError is not an Exception, so a native library that cannot be linked is caught
          // here.
          return@withContext HeardResult.CannotStart(e.message ?: e.javaClass.simpleName)
        } catch (e: Exception) {
          return@withContext HeardResult.CannotStart(e.message ?: e.javaClass.simpleName)
        }
        try {
          val transcript = transcribe(loaded, audio, start, duration)
          HeardResult.Heard(transcript)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          HeardResult.Failed(e.message ?: e.javaClass.simpleName)
        }
      }
    }
  }

  /** The model for [language], or for the system language when none is given. */
  private fun model(language: String?): HearingModel? {
    // A null or blank language falls back to the system language; "pt_BR" becomes "pt-br" before
    // normalising.
    val requested = language?.takeIf { it.isNotBlank() } ?: Locale.getDefault().language
    val tag = LanguageCodes.normalize(requested.trim().lowercase().replace('_', '-'))
    return models.firstOrNull { it.language == tag }
  }

  /** Returns [model]'s loaded native model, freeing any other loaded model and loading it if needed. */
  private fun loadModel(model: HearingModel): Pointer = synchronized(this) {
    loadedModel?.takeIf { it.first == model.name }?.second ?: run {
      val vosk = VoskLoader.instance
      // Only one native model is held at a time; the previous one is freed first.
      loadedModel?.second?.let { vosk.vosk_model_free(it) }
      // Cleared before the load, so a failed load leaves no stale pointer behind.
      loadedModel = null
      val path = HearingModels.modelDir(model, modelDir).path
      val fresh = vosk.vosk_model_new(path) ?: throw IOException("The speech recognition model did not load.")
      loadedModel = model.name to fresh
      fresh
    }
  }

  /** Recognises [duration] seconds of [audio] from [start], on 16 kHz mono. */
  private suspend fun transcribe(model: Pointer, audio: File, start: Double, duration: Double): List<TimedWord> {
    val context = currentCoroutineContext()
    val grab = PlayerState.openFileGrabber(audio, 16_000, 1)
    try {
      if (!grab.hasAudio()) return emptyList()
      // The timestamp is in microseconds, so 12.5 s seeks to 12,500,000.
      if (start > 0) grab.setTimestamp((start * 1_000_000).toLong(), true)
      // The budget is counted in samples at 16 kHz mono, so 30 s allows 480,000 samples.
      val budget = (duration * 16_000).toLong()
      val words = ArrayList<TimedWord>()
      var origin = start

      val vosk = VoskLoader.instance
      val recognizer = vosk.vosk_recognizer_new(model, 16_000f)
        ?: throw IOException("Speech recognition did not start.")
      try {
        vosk.vosk_recognizer_set_words(recognizer, 1)
        var taken = 0L
        var first = true
        var buffer = ShortArray(16_000)
        while (taken < budget) {
          context.ensureActive()
          val frame = grab.grabSamples() ?: break
          // Frames whose first channel isn't a ShortBuffer are skipped, and first stays set, so
          // the skip applies to the first usable frame.
          val samples = frame.samples?.firstOrNull() as? ShortBuffer ?: continue
          // A duplicate has its own position, so moving it leaves the frame's buffer as it was.
          val chunk = samples.duplicate()
          if (first) {
            first = false
            // Seeking lands on a frame boundary: skip the samples before [start].
            val got = if (start > 0) frame.timestamp / 1_000_000.0 else 0.0
            // Seeking lands on a frame at or before start, so the first frame's lead-in is
            // dropped; for example, start 10.0 s and a frame at 9.98 s skip 0.02 × 16,000 = 320
            // samples.
            val skip = ((start - got) * 16_000).toInt()
            if (start > 0 && skip > 0) chunk.position(minOf(chunk.limit(), chunk.position() + skip))
            // Word times from the recognizer count from the first sample fed, so origin is the
            // absolute time of that sample; it is 0 when reading from the beginning.
            origin = if (start > 0) maxOf(start, got) else 0.0
          }
          // The budget caps each chunk, so no more than duration seconds are recognised even when
          // a frame runs past it.
          val amount = minOf(chunk.remaining().toLong(), budget - taken).toInt()
          if (amount > 0) {
            if (buffer.size < amount) buffer = ShortArray(amount)
            chunk.get(buffer, 0, amount)
            taken += amount

            // Returns 1 only when an utterance has ended; words still pending are read by the
            // final result after the loop.
            if (vosk.vosk_recognizer_accept_waveform_s(recognizer, buffer, amount) == 1) {
              parseWords(words, origin, vosk.vosk_recognizer_result(recognizer) ?: "")
            }
          }
        }
        parseWords(words, origin, vosk.vosk_recognizer_final_result(recognizer) ?: "")
      } finally {
        vosk.vosk_recognizer_free(recognizer)
      }
      return words
    } finally {
      // Errors from stopping are ignored so they don't replace the result or an earlier exception.
      runCatching { grab.stop() }
    }
  }

  private fun parseWords(words: MutableList<TimedWord>, origin: Double, json: String) {
    val result = (Json.parseToJsonElement(json) as? JsonObject)?.get("result")?.jsonArray ?: return
    for (element in result) {
      val obj = element.jsonObject
      val text = obj["word"]?.jsonPrimitive?.content ?: continue
      val offset = obj["start"]?.jsonPrimitive?.double ?: continue
      val end = obj["end"]?.jsonPrimitive?.double ?: offset
      // Adds origin to make times absolute; a missing end gives a zero-length word, and the length
      // is never negative.
      words.add(TimedWord(text, origin + offset, max(0.0, end - offset)))
    }
  }

  companion object {
    private val support: Boolean by lazy {
      // Decided once per process by whether the native library resource is bundled.
      SpeechModelManager::class.java.getResource(VoskLoader.libraryName) != null
    }

    fun isSupported(): Boolean = support
  }

  /** Whether the speech recogniser's native library is part of the app on this computer. */
  override fun isSupported(): Boolean = support

  /** The language of the model loaded now, or null while none is. */
  override fun language(): String? =
    loadedModel?.first?.let { name -> models.firstOrNull { it.name == name }?.language }

  override fun close() {
    val freed = synchronized(this) {
      val held = loadedModel?.second
      loadedModel = null
      held
    }
    // The free waits for modelLock, so a recognition still running keeps its model until it ends.
    if (freed != null) scope.launch { modelLock.withLock { VoskLoader.instance.vosk_model_free(freed) } }
  }
}
