package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image

/** Decodes a picture's image from the book; null when it is missing or cannot be read. */
private class LoadCoverBitmapLambda(
        private val book: Book,
        private val picture: TextBlock.Picture
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        // runCatching turns a decode failure into null, like a missing resource or absent data, so
        // callers only ever handle null.
        return runCatching {
                    book.getResource(picture.path)
                            ?.data
                            ?.let { data -> Image.makeFromEncoded(data).toComposeImageBitmap() }
                }
                .getOrNull()
    }
}
