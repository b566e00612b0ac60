/*
 * Ranks a metadata candidate against the item being looked up by adding weighted signals into one
 * Double, where higher means closer. Title and creator are compared as token sets from
 * MetadataQuery.tokenize. Year and track count are compared by distance, and a cover or summary
 * adds a small bonus. A signal missing on either side adds nothing.
 */
package com.garrelia.core.media

import com.garrelia.core.client.MetadataQuery
import kotlin.math.abs
import kotlin.math.max

/**
 * Book-side identity used to rank candidates. [scoreAgainst] adds
 * +5×title-token-overlap, +3×creator-overlap, +2 exact year / +1 near / −1 present-but-different,
 * +1.5 exact track count / +0.5 close / −0.5 otherwise, +0.2 cover, +0.1 summary.
 */
data class MediaMetadataQuery(
    val kind: MediaType,
    val title: String,
    val creator: String,
    val year: Int?,
    val trackCount: Int?,
) {
    val trimmedTitle get() = title.trim()
    val trimmedCreator get() = creator.trim()
    val isTitleEmpty get() = trimmedTitle.isEmpty()

    /** The combined search label: the non-empty trimmed title and creator, joined by a space. */
    val searchText: String get() = listOf(trimmedTitle, trimmedCreator).filter { it.isNotEmpty() }.joinToString(" ")

    fun scoreAgainst(item: MediaMetadataResult): Double {
        var score = 0.0
        val queryTitle = MetadataQuery.tokenize(title.trim())
        val candidateTitle = MetadataQuery.tokenize(item.title)
        val originalTitle = MetadataQuery.tokenize(item.originalTitle.orEmpty())
        if (queryTitle.isNotEmpty()) {
            val direct = overlap(queryTitle, candidateTitle)
            val orig = overlap(queryTitle, originalTitle)
            // Title overlap is intersection over union, so query {a,b} against {a,b,c} scores 2/3
            // and adds about 3.33. Whichever of the main or original title matches better is the
            // one that counts.
            score += 5.0 * max(direct, orig)
        }

        val queryCreator = MetadataQuery.tokenize(creator.trim())
        val candidateCreator = MetadataQuery.tokenize(item.creators.joinToString(" "))
        if (queryCreator.isNotEmpty()) {
            // Creator uses the share of query tokens found, so extra candidate creators cost
            // nothing: {x,y} against {x,z} adds 1.5.
            score += 3.0 * (queryCreator.intersect(candidateCreator).size.toDouble() / queryCreator.size)
        }

        val qYear = year
        val cYear = item.year
        if (qYear != null && cYear != null) {
            score += if (cYear == qYear) 2.0 else if (abs(cYear - qYear) == 1) 1.0 else -1.0
        }

        val qTracks = trackCount
        // An explicit track count wins over the length of the track list.
        val cTracks = item.trackCount ?: item.tracks?.size
        if (qTracks != null && cTracks != null) {
            score += if (cTracks == qTracks) 1.5 else if (abs(cTracks - qTracks) <= 2) 0.5 else -0.5
        }
        if (item.coverURL != null) score += 0.2
        if (!item.summary.isNullOrEmpty()) score += 0.1
        return score
    }

    companion object {
        /**
         * The floor of 1 keeps two empty sets from dividing by zero.
         */
        private fun overlap(a: Set<String>, b: Set<String>): Double =
            a.intersect(b).size.toDouble() / max(a.union(b).size, 1)
    }
}
