package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.FilmSubtitles
import com.garrelia.core.media.SubtitleStyle
import com.garrelia.core.media.SubtitleTiming
import com.garrelia.core.media.SubtitleCueTrack as SubtitleTrack
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The player's subtitles.
 *
 * It lists the sources, the film's own streams first, then the sidecar files,
 * and keeps the pick and its timing for each file.
 */
class SubtitleController(
    folder: File,
    private val scope: CoroutineScope,
) {
    private val subtitles = FilmSubtitles(folder)

    /** A source that can be picked. */
    data class Source(
        val id: String,
        val name: String,
        val stream: StreamIndex.Stream? = null,
        val file: File? = null,
    )

    private var file: File? = null

    var sources by mutableStateOf<List<Source>>(emptyList())
        private set

    /** The subtitles being shown, or null when off. */
    var subtitleContent by mutableStateOf<SubtitleTrack?>(null)
        private set

    /** The message of the last failure, or null. */
    var selectedName by mutableStateOf<String?>(null)
        private set

    /** The timing shift, kept with the pick. */
    var offset by mutableDoubleStateOf(0.0)
        private set

    /** Size and look, kept by [FilmSubtitles]. */
    var selectedTrack by mutableStateOf(subtitles.style)
        private set

    val hasSubtitles: Boolean
        get() = subtitleContent != null

    /** The text to show at [time], shifted by [offset]. */
    fun textAt(time: Double): String? = subtitleContent?.subtitleAt(time, offset)

    fun adjustOffset(seconds: Double) {
        // Values outside SubtitleTiming.offsetRange are clamped to its nearest end.
        offset = seconds.coerceIn(SubtitleTiming.OFFSET_RANGE.start, SubtitleTiming.OFFSET_RANGE.endInclusive)
        // With subtitles off, the offset is stored with a null source.
        persistChoice(subtitleContent?.id)
    }

    fun selectTrack(track: SubtitleStyle) {
        selectedTrack = track
        subtitles.style = track
    }

    suspend fun switchFile(videoFile: File) {
        // Returning early on the same film keeps the current track and offset instead of reloading
        // them.
        if (file == videoFile) return
        file = videoFile
        // Cleared before the slow listing so the last film's subtitles and message are never shown
        // for this one.
        subtitleContent = null
        selectedName = null
        val list = withContext(Dispatchers.IO) { listSources(videoFile) }
        sources = list
        val choice = subtitles.getChoice(videoFile.name)
        // The stored offset is set before loading, so the track is shifted as soon as it appears.
        offset = choice.delay
        // If the stored source is no longer listed, nothing loads and subtitles stay off.
        list.firstOrNull { it.id == choice.source }?.let { loadTrack(it, videoFile) }
    }

    private fun listSources(videoFile: File): List<Source> {
        val own = StreamIndex.extractStreams(videoFile).map {
            // The film's own streams lead the list.
            Source("own:${it.index}", it.name, stream = it)
        }
        val sidecar = subtitles.findSubtitles(videoFile.name, videoFile.parentFile).map {
            // The "own:" and "file:" prefixes keep stream and file ids apart in the stored choice.
            Source("file:${it.name}", FilmSubtitles.labelFor(it.name), file = it)
        }
        return own + sidecar
    }

    /**
     * Reads the source off the main thread, the film's own stream first and
     * its file otherwise; a failure is shown as a message.
     */
    private suspend fun loadTrack(source: Source, videoFile: File) {
        selectedName = null
        val track = withContext(Dispatchers.IO) {
            runCatching {
                // Empty cues count as a failure; a stream source has no file to fall back on, so
                // it ends as null.
                source.stream?.let { stream ->
                    StreamIndex.extractSubtitles(videoFile, stream)
                        .takeIf { cues -> cues.isNotEmpty() }
                        ?.let {
                            SubtitleTrack(source.id, source.name, null, it)
                        }
                } ?: source.file?.let { subtitles.loadSubtitle(it) }
            }.getOrNull()
        }
        if (file != videoFile) return
        // Null covers both a thrown error and a source that gave nothing.
        if (track == null) {
            selectedName = Localizer.localize("These subtitles could not be read.")
        } else {
            subtitleContent = track
        }
    }

    private fun persistChoice(track: String?) {
        val videoFile = file ?: return
        subtitles.setChoice(videoFile.name, FilmSubtitles.Choice(track, offset))
    }

    /** Off is a choice, kept like any other. */
    fun selectSource(source: Source?) {
        val videoFile = file ?: return
        if (source == null) {
            subtitleContent = null
            selectedName = null
            persistChoice(null)
            return
        }
        scope.launch {
            loadTrack(source, videoFile)
            // loadTrack clears the message first, so a message here means this load failed and the
            // old choice is kept.
            if (selectedName == null && file == videoFile) persistChoice(source.id)
        }
    }

    /** A subtitle file taken in for the current film and picked. */
    fun importFile(file: File) {
        val videoFile = this.file ?: return
        scope.launch {
            val saved = withContext(Dispatchers.IO) {
                runCatching { subtitles.saveSubtitle(file.readBytes(), file.name, videoFile.name) }.getOrNull()
            }
            if (saved == null) {
                selectedName = Localizer.localize("The subtitle file could not be taken in.")
                return@launch
            }
            val list = withContext(Dispatchers.IO) { listSources(videoFile) }
            if (this@SubtitleController.file != videoFile) return@launch
            sources = list
            // If the saved file is not found in the new list, nothing is picked.
            sources.firstOrNull { it.file == saved }?.let { selectSource(it) }
        }
    }

    // ── Under the names the film views use ──
    /** The look of the subtitles. */
    val style: SubtitleStyle get() = selectedTrack

    /** The subtitle text to show at [time]. */
    fun cueAt(time: Double): String? = textAt(time)
}
