package com.garrelia.core.reader

/** Whether a settings panel has room to show a preview of the page above its settings. */
object PreviewRoom {
    /** The least height, in dp, that holds the preview and still leaves room for the settings. */
    const val MIN_HEIGHT = 560.0

    fun fits(room: Double): Boolean = room >= MIN_HEIGHT
}
