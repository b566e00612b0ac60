package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a small thumbnail bitmap for the library grid, at most 216 pixels on its longer side.
 *
 * Returns null when the file can't be read as an image or scaling fails.
 */
internal class CoverThumbnailJob(
    private val file: File,
) {
    suspend fun runWith(scope: CoroutineScope): ImageBitmap? = scope.runCatching {
        // ImageIO returns null when no reader handles the file, which yields a null thumbnail.
        val original = ImageIO.read(file) ?: return@runCatching null
        val maxDim = 216.0
        // Capped at 1 so small images are never enlarged; 1080×1440 gives 0.15, so 162×216.
        val scale = kotlin.math.min(1.0, maxDim / maxOf(original.width, original.height))
        // At least 1 pixel, since a very thin image could round to 0 and BufferedImage rejects a
        // zero size.
        val w = maxOf(1, (original.width * scale).toInt())
        val h = maxOf(1, (original.height * scale).toInt())
        val scaled = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = scaled.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(original, 0, 0, w, h, null)
        g.dispose()
        scaled.toComposeImageBitmap()
    }.getOrNull()
}
