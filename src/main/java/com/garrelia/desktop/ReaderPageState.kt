/*
 * Holds a page peel reader, two spread handles, and a selected point kept in Compose state that
 * starts at the reader's edge center.
 */
package com.garrelia.desktop

import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.reader.PagePeel

internal class ReaderPageState(
    val reader: PagePeel,
    private val pageIndex: Int,
    val startHandle: SpreadRef,
    val endHandle: SpreadRef
) {
    private val selectionState = mutableStateOf(reader.edgeCenter)
    var selection: PagePeel.Point
        get() = selectionState.value
        set(value) { selectionState.value = value }
}
