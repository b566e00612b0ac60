package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image

internal class CoverBitmapLoader(
    private val book: Book,
    private val picture: AnnotationItem.Picture,
) {
    /**
     * Returns null when the resource or its data is absent, and also when decoding throws, because
     * runCatching turns the failure into null.
     */
    suspend fun loadCoverBitmap(scope: CoroutineScope): ImageBitmap? = runCatching {
        book.getResource(picture.path)?.data?.let { data ->
            Image.makeFromEncoded(data).toComposeImageBitmap()
        }
    }.getOrNull()
}
