package com.garrelia.desktop

import com.garrelia.core.reader.ReaderFormText

/**
 * Asks the reader whether the session's book can be opened; the lambda checks the local file
 * only when needed.
 */
private fun isBookReady(session: ReadingSession): Boolean =
    ReaderFormText.shouldOpenInPdfEditor(
        format = session.file.format,
        hasImageseqOverlay = session.found,
        isPalmPdf = session.file.format.equals("azw4", ignoreCase = true),
    ) { PdfFormReader.instance.isSupported(session.localFile) }
