/*
 * Follows the shelf-edit job's flow, but the error title names the item being edited, so callers
 * pass that name in.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.client.BookDetails
import com.garrelia.core.localization.Localizer
import kotlin.coroutines.cancellation.CancellationException

/** Runs an edit, stores the returned book details and reports failures by name. */
internal class RenameBookJob(
    private val load: suspend () -> BookDetails,
    private val name: String,
    private val details: MutableState<BookDetails?>,
    private val error: MutableState<Pair<String, String>?>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        try { details.value = load() }
        catch (e: CancellationException) { loading.value = false; throw e }
        catch (e: Exception) {
            // The name fills the %1$@ placeholder, so a name such as Emma appears quoted inside
            // the localized title.
            error.value = Localizer.localize("Could not change “%1\$@”", name) to errorMessage(e)
        }
        loading.value = false
    }
}
