package com.garrelia.desktop

import com.garrelia.core.marian.TranslationModel

/**
 * The state of one lookup.
 *
 * Only [Done] carries text; [text] is null for every other state.
 */
sealed interface LookupResult {

    /** The text of a finished lookup, or null while it is in any other state. */
    val text: String?
        get() = (this as? Done)?.text

    /** The lookup finished with [text]. */
    data class Done(override val text: String) : LookupResult

    /** The lookup cannot be done, for the reason in [why]. */
    data class Unavailable(val why: String) : LookupResult

    /** The lookup went wrong, for the reason in [why]. */
    data class Failed(val why: String) : LookupResult

    /** The lookup needs [model] first. */
    data class NeedsModel(val model: TranslationModel) : LookupResult

    /** The lookup is still running. */
    data object Working : LookupResult
}
