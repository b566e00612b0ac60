package com.garrelia.core.manuscript

/** The runs a block carries, whatever its kind; a picture carries none. */
internal object RunExtractor {
    /**
     * A when without else must cover every kind, so adding a block kind needs a branch here.
     */
    fun getRuns(block: Manuscript.Block): List<Manuscript.Run> = when (block) {
        is Manuscript.Block.Paragraph -> block.runs
        is Manuscript.Block.Heading -> block.runs
        is Manuscript.Block.ListItem -> block.runs
        is Manuscript.Block.Picture -> emptyList()
    }
}
