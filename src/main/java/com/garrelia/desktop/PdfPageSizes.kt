package com.garrelia.desktop

import com.garrelia.core.readers.MessageFingerprint
import java.io.File

/** Reads the size of every page of a PDF. */
object PdfPageSizes {
    /**
     * Sizes are taken from each page's media box and swapped when the page is rotated by 90 or 270 degrees.
     * Returns an empty list if the document can't be read.
     */
    fun readPageSizes(file: File): List<Pair<Double, Double>> = runCatching {
        PdfLoader.openDocument(file).use { document ->
            document.pages.map { page ->
                val box = page.mediaBox
                // A rotation of 0 or 180 keeps width and height; 90 or 270 swaps them, so a
                // 612×792 page rotated 90 reports 792×612.
                if (page.rotation % 180 == 0) box.width.toDouble() to box.height.toDouble()
                else box.height.toDouble() to box.width.toDouble()
            }
        }
    }.getOrElse { emptyList() }

    /**
     * An unreadable file is fingerprinted as an empty list.
     */
    fun describePageSizes(file: File): String? = MessageFingerprint.fingerprint(readPageSizes(file))
}
