/*
 * Orders spans by their start value, smallest first, when sorting.
 */
package com.garrelia.core.media

class SpanStartComparator : Comparator<AudiobookSync.Span> {
    override fun compare(a: AudiobookSync.Span, b: AudiobookSync.Span) = a.start.compareTo(b.start)
}
