package com.garrelia.desktop

import androidx.compose.runtime.mutableStateListOf

/**
 * The read-aloud cursors of the open texts: those live on a text ([pinned]) and those speaking
 * now ([selection]). The media keys and the player read them to know what is being read aloud.
 */
object SelectionStore {
    val pinned = mutableStateListOf<ReadAloudCursor>()
    val selection = mutableStateListOf<ReadAloudCursor>()

    /** Whether some text is being read aloud now. */
    fun hasSelection(): Boolean = selection.isNotEmpty()

    /** Stops every cursor that is speaking, as when a player starts to play. */
    fun stopSpeaking() {
        selection.toList().forEach { it.stop() }
    }
}
