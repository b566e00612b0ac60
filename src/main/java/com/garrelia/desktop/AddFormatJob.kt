/*
 * Converts one of the book's stored files into the offer's target format and writes the conversion
 * progress into a shared state. It ends with a localized status line. Success and failure both
 * clear the progress at the end, which hides the indicator. Cancellation also clears it but is
 * rethrown rather than shown as a status.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.epub.ConversionPlanner.Offer as ConversionOffer
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Turn a stored file into a new format of the book. */
class AddFormatJob(
    private val app: AppState,
    private val record: BookRecord,
    private val offer: ConversionOffer,
    private val progress: MutableState<Double?>,
    private val status: MutableState<String?>,
) {
    suspend fun runSuspend(scopes: CoroutineScope) {
        val report: (Double) -> Unit = { fraction -> progress.value = fraction }
        // runCatching traps every throwable, including cancellation, so the failure branch below
        // has to rethrow cancellation itself.
        val result = scopes.runCatching {
            convertBook(
                controller = app,
                record = record,
                file = offer.file,
                format = offer.target,
                onProgress = report,
            )
        }
        status.value = result.fold(
            onSuccess = { updated ->
                if (!record.isLocal && updated.isLocal) {
                    Localizer.localize("Kept in the Local Library.")
                } else {
                    Localizer.localize("Added as a new format.")
                }
            },
            onFailure = {
                if (it is CancellationException) { progress.value = null; throw it }
                it.message ?: Localizer.localize("The file could not be made.")
            },
        )
        progress.value = null
    }
}
