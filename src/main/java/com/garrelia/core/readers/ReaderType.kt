/*
 * Maps a book format to a reader: audio gets sound, and any other format, null included, gets
 * text.
 */
package com.garrelia.core.readers

import com.garrelia.core.model.BookFormat

/** Which reader a format opens. */
enum class ReaderType {
    text,
    sound,
    ;

    companion object {
        fun fromMediaType(t: BookFormat?): ReaderType =
            if (t == BookFormat.audio) sound else text
    }
}
