/*
 * On click, stores its book in the shared read-list state, which the editor dialogs receive.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

import com.garrelia.core.model.BookRecord

internal class AddToReadListClick(
    private val readListState: MutableState<BookRecord?>,
    private val book: BookRecord,
) {
    fun onClick() {
        readListState.value = book
    }
}
