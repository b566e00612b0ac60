package com.garrelia.core.reader

import com.garrelia.core.client.ByteChunk
import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.localization.Localizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Why a PDF can't be read straight from the server, each with a plain-language, localized
 * message. */
object PdfReadErrors {

    enum class ReadError {
        rangesNotSupported,
        notAPDF,
        passwordProtected,
        xfaForm;

        val message: String
            get() = when (this) {
                rangesNotSupported -> Localizer.localize("The server cannot send parts of this file, so it cannot be read without downloading it.")
                notAPDF -> Localizer.localize("The file is damaged or is not a PDF.")
                passwordProtected -> Localizer.localize("This PDF needs a password: download it, then open it to enter its password.")
                xfaForm -> Localizer.localize("This PDF is a form made for Adobe Acrobat: read from the server, it shows only a \u201cPlease wait\u2026\u201d page. Download it to see the form and fill it in.")
            }
    }

    /** Title of the error shown when a PDF can't be read from the server. */
    fun errorTitle(): String {
        return Localizer.localize("Cannot read this PDF from the server")
    }

    /** Label for downloading the file instead. */
    fun downloadLabel(): String {
        return Localizer.localize("Download It Instead")
    }

    /** Opens the file at `url` as a ranged chunk source, fetching its ranges through `client`. */
    fun openStream(url: String, client: CalibreTransport, onSize: ((Long) -> BookCache)?): ChunkedSource {
        return openRangedStream(url, { offset, length -> client.fetchFileRange(url, offset, length) }, onSize)
    }

    /** Opens file URL as ranged chunk stream using caller-provided range fetcher. */
    fun openRangedStream(
        url: String,
        fetchRange: suspend (Long, Int) -> ByteChunk,
        onSize: ((Long) -> BookCache)?
    ): ChunkedSource {
        // Probe the first 512 KiB: the server must answer with a partial chunk and a known size.
        val probe = runBlocking(Dispatchers.IO) { fetchRange(0L, ChunkedSource.CHUNK_SIZE) }
        val size = probe.totalSize
        // A reply that isn't partial, or whose total size is missing, zero or negative, means
        // ranged reading can't work, so nothing is opened.
        if (!probe.isPartial || size == null || size <= 0L) {
            throw ReadException(ReadError.rangesNotSupported)
        }
        // onSize runs only once the size has passed that check; the probe's bytes go along with
        // that size.
        return ChunkedSource(size, probe.data, onSize?.invoke(size)) { offset, length ->
            val chunk = fetchRange(offset, length)
            // Every later range must also come back partial; a full reply fails the read with the
            // same error.
            if (!chunk.isPartial) {

                throw ReadException(ReadError.rangesNotSupported)
            }
            chunk.data
        }
    }

    /** Why an opened PDF document can't be shown, or null when it can. */
    fun errorFor(isPdf: Boolean, isPasswordProtected: Boolean, pageCount: Int, isXfaForm: Boolean): ReadError? {
        if (!isPdf) {
            return ReadError.notAPDF
        }
        // Checked before the page count, so a locked file reports passwordProtected whatever its
        // pages; an unlocked one with no pages counts as not a PDF.
        if (isPasswordProtected) {
            return ReadError.passwordProtected
        }
        if (pageCount <= 0) {
            return ReadError.notAPDF
        }
        if (isXfaForm) {
            return ReadError.xfaForm
        }
        return null
    }
}
