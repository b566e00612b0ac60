package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * A book picked for a club, with its chapter start positions.
 */
@Serializable
data class ClubBook(
    val id: Int,
    val title: String = "",
    val authors: List<String> = emptyList(),
    val workKey: String = "",
    val chapters: List<Chapter> = emptyList(),
    val startedAt: String? = null,
    val setBy: ReadersPerson? = null,
) {
    @Serializable
    data class Chapter(val title: String, /** 0.0–1.0 fraction through the book. */ val start: Double)

    companion object {
        fun sampleChapters(): List<Chapter> = List(10) { i -> Chapter("Part ${i + 1}", i / 10.0) }

        /** Derive (title, start-fraction) chapters from a spine item-index -> chapter-title map and
         *  the lengths of each spine item, taking each chapter's start as the cumulative length of
         *  the items before it over the total; the first chapter starts at 0.0. Returns the sample
         *  chapters when no usable titles exist. */
        fun buildChaptersFromMap(itemCharLengths: List<Int>, chapterTitleBySpineIndex: Map<Int, String?>): List<Chapter> {
            // At least 1 avoids dividing by zero when the lengths sum to 0 or the list is empty.
            val total = itemCharLengths.sum().coerceAtLeast(1).toDouble()
            val result = mutableListOf<Chapter>()
            var cumulative = 0
            itemCharLengths.forEachIndexed { index, len ->
                val title = chapterTitleBySpineIndex[index]?.trim()
                if (!title.isNullOrEmpty()) {
                    // The first titled item always starts at 0.0, even past untitled front matter,
                    // so that lead-in counts as part of the first chapter.
                    val start = if (result.isEmpty()) 0.0 else roundToMicro(cumulative / total)
                    result.add(Chapter(title, start))
                }
                // Length is added after the start is taken, so a start covers only earlier items:
                // lengths [100, 300, 600] with titles at 0 and 2 give 0.0 and 0.4.
                cumulative += len
            }
            return result.ifEmpty { sampleChapters() }
        }

        /** Derive (title, start-fraction) chapters from an ordered spine index -> title mapping and
         *  the total spine length, ensuring strictly increasing, unique starts; empty input yields samples. */
        fun buildChapters(spineLength: Int, ordered: List<Pair<Int, String>>): List<Chapter> {
            val total = spineLength.coerceAtLeast(1).toDouble()
            val out = mutableListOf<Chapter>()
            for ((index, rawTitle) in ordered.sortedBy { it.first }) {
                val title = rawTitle.trim()
                if (title.isEmpty()) continue
                val start = if (out.isEmpty()) 0.0 else roundToMicro(index / total)
                // Drops titles whose start is not strictly past the last one, such as a repeated
                // index or a later index 0.
                if (out.isNotEmpty() && out.last().start >= start) continue
                out.add(Chapter(title, start))
            }
            return out.ifEmpty { sampleChapters() }
        }

        /**
         * Rounds to six decimals, so 1/3 becomes 0.333333.
         */
        private fun roundToMicro(d: Double): Double = Math.round(d * 1_000_000) / 1_000_000.0
    }
}
