package com.garrelia.core.reader

/** A jump target: chapter, path and offset, plus its text. */
data class JumpTarget(val chapter: Int, val path: String?, val offset: Int, val text: String) {
    /**
     * Prints under the label ParallelJump; an absent path shows as null.
     */
    override fun toString(): String = "ParallelJump(chapter=$chapter, path=$path, offset=$offset, text=$text)"
}
