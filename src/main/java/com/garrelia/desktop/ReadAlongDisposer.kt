package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.garrelia.core.media.ReadAlongCenter

/**
 * Ends the read-along hold when the reader leaves composition and resets the center when its
 * current item belongs to this reader's book.
 */
class ReadAlongDisposer(
    private val readAloudCenter: ReadAlongCenter,
    private val session: ReaderSession,
) : DisposableEffectResult {
    override fun dispose() {
        // The hold is ended before the selection is read, so it ends even when another book is
        // selected.
        readAloudCenter.decrementAttempts()
        val selected = readAloudCenter.selection.value
        // Reset only when the read-along item is this reader's book.
        if (selected?.textRecord?.id == session.books.firstOrNull()?.book?.id) readAloudCenter.reset()
    }
}
