/*
 * A click handler that, on each call, writes its book into the shared mutable state, making it the
 * selected book.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersBook

internal class SelectBookAction(
    private val book: ReadersBook,
    private val state: MutableState<ReadersBook?>,
) : () -> Unit {
    override fun invoke() {
        state.value = book
    }
}
