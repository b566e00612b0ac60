/*
 * On click, stores its book in the shared shelf state, which the editor dialogs receive as their
 * shelf record.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

import com.garrelia.core.model.BookRecord

internal class AddToShelfClick(
    private val shelfState: MutableState<BookRecord?>,
    private val book: BookRecord,
) {
    fun onClick() {
        shelfState.value = book
    }
}
