/*
 * Loads a record's cover through the library controller and decodes its encoded bytes with Skia
 * into a Compose bitmap.
 */
package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.garrelia.core.model.BookRecord

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.skia.Image

internal class RecordCoverLoader(
    private val controller: LibraryController,
    private val record: BookRecord,
) {
    suspend fun loadBitmap(scope: CoroutineScope): ImageBitmap? =
        try {
            controller.loadCoverBytes(record)?.let { bytes ->
                Image.makeFromEncoded(bytes).toComposeImageBitmap()
            }
        } catch (_: Throwable) {
            // A failure in loading or in decoding gives null, just as missing cover bytes do.
            null
        }
}
