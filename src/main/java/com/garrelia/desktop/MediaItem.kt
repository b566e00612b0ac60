/*
 * Shares a book as a readers message whose attachment carries a small cover thumbnail. shareBook
 * first waits for fetchScaledCover, which runs on the IO dispatcher, loads the cover bytes and
 * downscales them to a JPEG. If the cover is absent, cannot be fetched or cannot be decoded, the
 * cover is null.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersAttachment
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.SharedBookMatcher
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches a book's cover image and scales it down to a small JPEG, and sends a book
// as a shared attachment of a readers message.
internal suspend fun fetchScaledCover(controller: LibraryController, record: BookRecord): ByteArray? =
    withContext(Dispatchers.IO) {
        val url = record.coverURL ?: return@withContext null
        val bytes = runCatching {
            // file: URLs are read straight from disk. Other URLs go through the record's session
            // catalog client, and a missing session or client gives null, just like a failed read.
            if (url.startsWith("file:")) File(URI(url)).readBytes()
            else controller.sessionFor(record)?.catalogClient?.fetchBytes(url)
        }.getOrNull() ?: return@withContext null
        // ImageIO.read returns null for formats it cannot decode, so both that case and an
        // exception end in null.
        val source = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: return@withContext null
        val maxSide = 300.0
        // The longer side is capped at 300 pixels and images are never enlarged. For example,
        // 600x900 gives a scale of 300/900, which makes the image 200x300.
        val scale = minOf(1.0, maxSide / max(source.width, source.height))
        val w = (source.width * scale).toInt().coerceAtLeast(1)
        val h = (source.height * scale).toInt().coerceAtLeast(1)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // The RGB target has no alpha channel, so transparent pixels are filled with white before
        // JPEG encoding.
        g.drawImage(source, 0, 0, w, h, Color.WHITE, null)
        g.dispose()
        ByteArrayOutputStream()
            .also { ImageIO.write(out, "jpeg", it) }
            .toByteArray()
    }

/**
 * The message is sent with empty text and no files.
 */
suspend fun shareBook(controller: LibraryController, record: BookRecord, target: MessageTarget): ReadersMessage =
    controller.readersClient().sendMessage(
        kind = "book",
        attachment = ReadersAttachment(book = SharedBookMatcher.toSharedBook(record, fetchScaledCover(controller, record))),
        files = emptyList(),
        text = "",
        target = target,
    )
