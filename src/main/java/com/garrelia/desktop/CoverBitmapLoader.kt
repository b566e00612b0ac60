package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.client.BookSearchClient
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image

/** Coroutine task: fetches image bytes and decodes them into a Compose bitmap; null if missing or undecodable. */
class CoverBitmapLoader(
    private val client: BookSearchClient,
    private val url: String,
) {
    suspend fun runSuspend(scope: CoroutineScope): ImageBitmap? {
        // Null here means there is no cover; the decode step is skipped.
        val bytes = client.fetchCover(url)
        // Bytes that do not decode become null instead of an exception.
        return bytes?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
    }
}
