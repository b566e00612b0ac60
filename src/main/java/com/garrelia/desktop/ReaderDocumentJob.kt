package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.BandPicker
import com.garrelia.core.reader.RGBColor

/** Picks a band from the book's cover bytes, or null if there are none or anything fails. */
internal class ReaderDocumentJob(
    private val controller: LibraryController,
    private val record: BookRecord,
) {
    /**
     * Any failure, from reading bytes or picking, yields null, as does a book without cover bytes.
     */
    suspend fun runSuspend(): BandPicker.Band? = runCatching {
        controller.loadCoverBytes(record)?.let { BandPicker.pickBand(it.dominantSwatches) }
    }.getOrNull()
}

/** The cover's colours, sampled on a 16 × 16 grid, for [BandPicker]; throws when the bytes are no picture it reads. */
private val ByteArray.dominantSwatches: List<RGBColor>
    get() {
        val image = javax.imageio.ImageIO.read(inputStream()) ?: error("The cover is no picture this can read.")
        return (0 until 16).flatMap { row ->
            (0 until 16).map { col ->
                RGBColor.fromRgb(image.getRGB(col * (image.width - 1) / 15, row * (image.height - 1) / 15))
            }
        }
    }
