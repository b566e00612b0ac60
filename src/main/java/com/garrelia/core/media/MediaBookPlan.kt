/*
 * Collects what an audio or video import found: the descriptive fields, files, tracks, cover
 * candidates and cast. Defaults are empty or null, so a plan holds only what was detected.
 */
package com.garrelia.core.media

import java.io.File

/**
 * Частичный результат импорта аудио-/видеофайла.
 */
data class MediaBookPlan(
    val kind: MediaType,
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val genres: List<String> = emptyList(),
    val publisher: String? = null,
    val summary: String? = null,
    val identifiers: Map<String, String> = emptyMap(),
    val files: List<File> = emptyList(),
    val tracks: List<MediaTrack> = emptyList(),
    val cover: File? = null,
    val coverFromFile: File? = null,
    val cast: List<CastMember> = emptyList(),
    val originalTitle: String? = null,
    val ageRating: String? = null,
    val rating: Double? = null,
    val isCompilation: Boolean = false,
) {
    /**
     * Only kind, tracks, the compilation flag, original title, cast and age rating are carried
     * into MediaInfo. The other fields stay in the plan.
     */
    fun toMediaInfo(): MediaInfo = MediaInfo(
        kind = kind,
        tracks = tracks,
        isCompilation = isCompilation,
        originalTitle = originalTitle,
        cast = cast,
        ageRating = ageRating,
    )
}
