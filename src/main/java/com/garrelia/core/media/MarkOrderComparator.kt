/*
 * Orders text chapter marks by offset, smallest first, when sorting.
 */
package com.garrelia.core.media

class MarkOrderComparator : Comparator<AudiobookSync.TextChapter.Mark> {
    override fun compare(a: AudiobookSync.TextChapter.Mark, b: AudiobookSync.TextChapter.Mark) =
        a.offset.compareTo(b.offset)
}
