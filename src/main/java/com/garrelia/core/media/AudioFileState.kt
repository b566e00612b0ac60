package com.garrelia.core.media

import java.io.File

/** Whether an audio file of a recording can be listened to yet. */
object AudioFileState {
    /** A file still to come: not on disk yet, or empty while its download has not begun. */
    fun isPending(file: File): Boolean = !file.isFile || file.length() == 0L
}
