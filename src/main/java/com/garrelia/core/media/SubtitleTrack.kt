/*
 * Buffers subtitle cues for one track and cleans each cue's text by codec as it arrives. getCues
 * later returns a start-sorted copy.
 */
package com.garrelia.core.media

/**
 * Collects subtitle cues for a track of the given codec. Cues without a
 * positive duration end at the next cue's start, at most four seconds later.
 */
class SubtitleTrack(private val codec: String) {
    private val cues = mutableListOf<SubtitleCue>()

    fun addCue(start: Double, end: Double, text: String) {
        val normalized = if (codec == "ass" || codec == "ssa") {
            // With the limit set to 9, the text is the ninth field with its commas kept; for
            // example, "1,0,Default,,0,0,0,,Hi, you" gives "Hi, you".
            val fields = text.split(",", limit = 9)
            val dialogue = if (fields.size == 9) fields[8] else text
            SubtitleParser.stripOverrides(dialogue)
        } else {
            SubtitleParser.stripHtml(text)
                .split('\n')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        }
        if (normalized.isNotEmpty()) {
            cues.add(SubtitleCue(start, end, normalized))
        }
    }

    fun getCues(): List<SubtitleCue> {
        // Sorting a copy leaves the stored list in arrival order, so each call sorts again.
        val sourceCues = cues.sortedWith { first, second ->
            first.start.compareTo(second.start)
        }
        return sourceCues.mapIndexed { index, cue ->
            if (cue.end > cue.start) {
                cue
            } else {
                // For example, a cue at 10.0 with end 10.0 gets end 12.0 if the next cue starts at
                // 12.0, or 14.0 if the next cue starts at 20.0.
                val fallback = minOf(
                    sourceCues.getOrNull(index + 1)?.start ?: (cue.start + 4.0),
                    cue.start + 4.0,
                )
                cue.copy(end = fallback)
            }
        }
    }

}
