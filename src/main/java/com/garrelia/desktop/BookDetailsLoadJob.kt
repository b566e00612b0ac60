/*
 * Takes any suspend producer of BookDetails, so one job serves whatever edit the caller passes in;
 * failures become a title and message pair.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.client.BookDetails
import com.garrelia.core.localization.Localizer
import kotlin.coroutines.cancellation.CancellationException

/** Runs a shelf edit and stores the returned book details. */
internal class BookDetailsLoadJob(
    private val load: suspend () -> BookDetails,
    private val details: MutableState<BookDetails?>,
    private val error: MutableState<Pair<String, String>?>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        try { details.value = load() }
        catch (e: CancellationException) { loading.value = false; throw e }
        catch (e: Exception) { error.value = Localizer.localize("Could not change the shelves") to errorMessage(e) }
        // Cleared after success or a caught failure; the cancel branch clears it itself before
        // rethrowing.
        loading.value = false
    }
}
