/*
 * Orders audiobook anchors by comparing their audio values, smallest first.
 */
package com.garrelia.core.media

class AnchorPositionComparator : Comparator<AudiobookSync.Anchor> {
    override fun compare(a: AudiobookSync.Anchor, b: AudiobookSync.Anchor) =
        a.audio.compareTo(b.audio)
}
