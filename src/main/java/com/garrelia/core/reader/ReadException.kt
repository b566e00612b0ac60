package com.garrelia.core.reader

import com.garrelia.core.reader.PdfReadErrors.ReadError

/** Thrown when a PDF can't be read straight from the server; carries the reason, whose
 * localized message becomes the exception message. */
class ReadException(val error: ReadError) : Exception(error.message)
