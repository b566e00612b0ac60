/*
 * Sealed, so a when over its three cases needs no else branch.
 */
package com.garrelia.core.home

sealed interface LookupOutcome {
    data object NothingListed : LookupOutcome

    data class RefusedKey(val status: Int) : LookupOutcome

    data class Failed(val reason: String) : LookupOutcome
}
