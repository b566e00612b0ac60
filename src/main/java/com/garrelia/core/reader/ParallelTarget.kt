package com.garrelia.core.reader

/**
 * A target position in a parallel view.
 *
 * @property id The id of this target.
 * @property place The place in the text.
 * @property jump The requested jump target, if any.
 */
data class ParallelTarget(
    val id: String,
    val place: ChapterPlace,
    val jump: JumpTarget? = null,
    val marks: Int? = null,
    val serial: Int = 0,
)
