package com.garrelia.core.epub

import java.io.IOException
import java.io.File
import java.util.zip.GZIPInputStream

/** Unwraps a gzip-compressed file.
 *
 *  A file that turns out *not* to be gzip surfaces as one tidy [BookOpener.ReaderException]
 *  rather than a crash. */
object GzipFileReader {
    fun readGzip(file: File): ByteArray = try {
        file.inputStream().buffered().use { GZIPInputStream(it).use { gz -> gz.readBytes() } }
    } catch (e: IOException) {
        throw BookOpener.ReaderException("The file is not compressed the way its name says.")
    }
}
