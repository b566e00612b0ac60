package com.garrelia.desktop

import com.garrelia.core.media.ImportDetector

/**
 * A dialog's name and track count, with the callback it finishes with.
 */
class DialogState(
    val name: String,
    val tracks: Int,
    val finish: (ImportDetector.MediaKind) -> Unit,
)
