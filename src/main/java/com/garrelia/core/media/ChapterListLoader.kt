/*
 * Loads one page from the cache and returns its spoken pieces laid out with the cache's resolved
 * key.
 */
package com.garrelia.core.media

import com.garrelia.core.reader.SpokenPiece
import kotlinx.coroutines.CoroutineScope

internal class ChapterListLoader(private val pageTextCache:PageTextCache,private val page:Int){

    suspend fun runChapterListLoad(scope:CoroutineScope):List<SpokenPiece>{
        return pageTextCache.loadPage(page).layout(pageTextCache.resolvedKey)
    }
}
