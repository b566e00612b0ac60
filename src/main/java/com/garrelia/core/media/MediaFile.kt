package com.garrelia.core.media

import java.io.File

/**
 * Файл медиа.
 */
data class MediaFile(
    val file: File,
    val isVideo: Boolean,
    val tags: MediaTags,
    val duration: Double?,
    val hasPicture: Boolean,
)
