/*
 * Fetches the page rectangles that highlight a spoken place's span of text, for running as a
 * suspend block in a coroutine scope.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.PageRect
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.reader.SpokenPlace
import kotlinx.coroutines.CoroutineScope

internal class LoadMarkupSafelyLambda(
        private val cache: PageTextCache,
        private val place: SpokenPlace
) : suspend (CoroutineScope) -> List<PageRect> {
    override suspend fun invoke(scope: CoroutineScope): List<PageRect> =
            runCatching {
                        // Any exception from the cache becomes an empty list, so no highlight is
                        // drawn.
                        cache.getHighlightRects(place.chapter, place.offset, place.length)
                    }
                    .getOrDefault(emptyList())
}
