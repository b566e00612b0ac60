package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.reader.ChapterPlace
import com.garrelia.core.reader.ParallelTarget
import com.garrelia.core.reader.ScreenBox
import com.garrelia.core.reader.SpokenPiece

/** State of the open viewer; the two spoken pieces are snapshot state, so their readers recompose. */
internal class ViewerState {
    /**
     * Only the two spoken pieces are snapshot state; writing these plain fields recomposes
     * nothing.
     */
    var active = false

    var settings: ScreenBox? = null

    var location: ChapterPlace? = null

    var progress: Double? = null

    var currentPiece by mutableStateOf<SpokenPiece?>(null)

    var pendingPiece by mutableStateOf<SpokenPiece?>(null)

    /** Called with a place to navigate to; does nothing by default. */
    var onNavigate: (ChapterPlace) -> Unit = {}

    var parallelTarget: ParallelTarget? = null
}
