package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord

/**
 * Forwards its captured arguments, in this order, to send; each invoke reuses the same state
 * objects rather than copies.
 */
private class ShareSendReference(
    private val session: DesktopReaders,
    private val book: BookRecord,
    private val files: List<BookFile>,
    private val count: Int,
    private val onDone: () -> Unit,
    private val countState: MutableState<Int>,
    private val flagState: MutableState<Boolean>,
    private val selectionState: MutableState<Set<String>>,
    private val checkedState: MutableState<Boolean>,
    private val library: DesktopState
) : Function0<Unit> {
    override fun invoke() {
        send(
            session,
            book,
            files,
            count,
            onDone,
            countState,
            flagState,
            selectionState,
            checkedState,
            library
        )
    }
}
