package com.garrelia.core.media

import kotlinx.serialization.Serializable

/**
 * A title's media metadata: its kind plus the full track list.
 */
@Serializable
data class MediaInfo(
    val kind: MediaKind2,
    val tracks: List<MediaTrack>,
    val isCompilation: Boolean = false,
    val originalTitle: String? = null,
    val cast: List<CastMember> = emptyList(),
    val ageRating: String? = null,
) {
    /**
     * The tracks in play order — season, then whether it sits on a disc, then
     * disc, then track, then position as it came.
     */
    val sortedTracks: List<MediaTrack>
        get() = tracks.withIndex().sortedWith(Comparator { a, b ->
            tupleCompare(sortKey(a.value, a.index), sortKey(b.value, b.index))
        }).map { it.value }

    /** The title's total running time, when every track's is known. */
    val totalRating: Double?
        get() {
            val durations = tracks.mapNotNull { it.duration }
            // One unknown duration, or no tracks, gives null instead of a partial sum.
            return if (durations.size == tracks.size && durations.isNotEmpty()) durations.sum() else null
        }

    companion object {
        fun sortKey(track: MediaTrack, index: Int): List<Int> {
            // A disc or number puts a track before loose ones in its season. A missing number
            // counts as Int.MAX_VALUE, so it sorts after numbered ones.
            val onDisc = track.disc != null || track.number != null
            return listOf(
                track.season ?: 0,
                if (onDisc) 0 else 1,
                track.disc ?: 1,
                track.number ?: Int.MAX_VALUE,
                index,
            )
        }

        fun tupleCompare(a: List<Int>, b: List<Int>): Int {
            // Reads only as many entries as a has; sortKey always gives five.
            for (i in a.indices) {
                val c = a[i].compareTo(b[i])
                if (c != 0) return c
            }
            return 0
        }
    }
}
