/*
 * Opens a file as a PdfDocument and also serves as an ImageDecoder.
 */
package com.garrelia.core.pdf

import java.io.File

interface DocumentOpener : ImageDecoder {
    fun open(file: File): PdfDocument
}
