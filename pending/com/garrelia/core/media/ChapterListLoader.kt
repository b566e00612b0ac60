package com.garrelia.core.media

import com.garrelia.core.reader.SpokenPiece
import kotlinx.coroutines.CoroutineScope

private class ChapterListLoader(private val pageTextCache:PageTextCache,private val page:Int){

    suspend fun runChapterListLoad(scope:CoroutineScope):List<SpokenPiece>{
        // Same unnormalized layout as the chapter index lookup, so segment offsets agree.
        return PageTextCache.PageData.layout(pageTextCache.loadPage(page),pageTextCache.getResolvedKey(),normalize=false)
    }
}
