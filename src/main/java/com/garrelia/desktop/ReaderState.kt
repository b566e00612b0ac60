/*
 * Keeps the open book page and its text in Compose state, so UI reading them recomposes when
 * either changes.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ReaderState {
    private val pageState: MutableState<BookOpenParams?> = mutableStateOf<BookOpenParams?>(null)
    private val textState: MutableState<String?> = mutableStateOf<String?>(null)
    /**
     * Starts as null; setting it updates the backing state.
     */
    var page: BookOpenParams?
        get() = pageState.value
        set(value) {
            pageState.value = value
        }
    var text: String?
        get() = textState.value
        set(value) {
            textState.value = value
        }
}
