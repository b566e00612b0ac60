package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image
import java.io.File

/**
 * Decodes [file] into an [ImageBitmap]; yields `null` when reading or
 * decoding fails.
 */
internal class FileImageLoader(
    private val file: File,
) {
    suspend fun CoroutineScope.runSuspend(): ImageBitmap? {
        // Reads the whole file into memory first; a missing file or bad data gives null.
        return runCatching { Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap() }.getOrNull()
    }
}
