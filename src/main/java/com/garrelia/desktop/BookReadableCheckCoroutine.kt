package com.garrelia.desktop

import com.garrelia.core.reader.ReaderFormText

/**
 * Asks the reader whether the session's book can be opened; the lambda checks the local file
 * only when needed.
 */
private fun isBookReady(session: ReadingSession): Boolean =
    ReaderFormText.shouldOpenInPdfEditor(
        extension = session.file.formatName,
        hasChanges = session.found != null,
        isReadOnly = session.file.formatName.equals("azw4", ignoreCase = true),
    ) { PdfFormReader.isSupported(session.localFile) }
