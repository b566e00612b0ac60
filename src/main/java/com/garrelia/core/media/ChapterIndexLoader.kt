/*
 * Lays out one page's spoken pieces and returns the offset of the piece chosen by the read
 * position: the next break for a page range, the piece holding a word offset, otherwise the first,
 * or null if that index is outside the layout.
 */
package com.garrelia.core.media

import com.garrelia.core.reader.TextSegmenter
import kotlinx.coroutines.CoroutineScope

internal class ChapterIndexLoader(private val pageTextCache:PageTextCache,private val page:Int,private val position:ReadPosition){

    suspend fun runChapterLookup(scope:CoroutineScope):Int?{
        val layout=pageTextCache.loadPage(page).layout(pageTextCache.resolvedKey)
        val index=when(val position=position){
            is ReadPosition.PagePosition->TextSegmenter.findNextBreak(position.from,position.to,layout)
            is ReadPosition.WordPosition->TextSegmenter.segmentIndexAt(position.offset,layout)
            else->0
        }
        return layout.getOrNull(index)?.offset
    }
}
