package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image

/** Reads and decodes an image [file] into a Compose bitmap, or returns null if that fails. */
internal class DecodeCoverImage(private val file: File) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        runCatching {
            val data = file.readBytes()
            // Both a read failure and data Skia cannot decode end as null, so callers cannot tell
            // the two apart.
            Image.makeFromEncoded(data).toComposeImageBitmap()
        }.getOrNull()
}
