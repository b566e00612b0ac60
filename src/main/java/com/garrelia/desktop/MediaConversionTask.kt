/*
 * Counts importable media in a set of files, renaming and scanning them as a recording when the
 * detected kind maps to a media type.
 */
package com.garrelia.desktop

import com.garrelia.core.media.ImportDetector
import java.io.File

internal class MediaConversionTask(
    private val kind: ImportDetector.MediaKind,
    private val ctrl: LibraryController,
    private val originalFiles: List<File>,
    private val firstFile: File,
    private val tempDir: File
) : () -> Int {
    override fun invoke(): Int {
        // Kinds without a media type fall back to counting the original files.
        val mediaType = kind.toMediaType() ?: return ctrl.countMediaFiles(originalFiles)
        val (cleanupDir, normalizedFiles) = ImportDetector.renameRecording(firstFile, originalFiles, tempDir.nameWithoutExtension)
        return try {
            // A scan with no files gives zero; this early return still runs the finally block.
            val item = MediaScanner.readBook(normalizedFiles, mediaType).takeIf { it.files.isNotEmpty() } ?: return 0
            ctrl.countMediaItems(listOf(item))
        } finally {
            // Deleted whether scanning succeeds, returns early or throws.
            cleanupDir.deleteRecursively()
        }
    }
}
