package com.garrelia.desktop

/**
 * A spread reference: its [pages] and a [page] index.
 */
data class SpreadRef(val pages: ChapterRef, val page: Int)
