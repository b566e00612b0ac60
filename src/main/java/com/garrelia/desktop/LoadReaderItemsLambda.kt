/*
 * Reads the form fields of the PDF at the session's local file, as a suspend block that
 * ProduceReaderStateLambda runs on the IO dispatcher.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.PdfFormField
import kotlinx.coroutines.CoroutineScope

class LoadReaderItemsLambda(private val book: BookSession) : suspend (CoroutineScope) -> List<PdfFormField> {
    override suspend fun invoke(scope: CoroutineScope): List<PdfFormField> =
            PdfFormReader.readFormFields(book.localFile)
}
