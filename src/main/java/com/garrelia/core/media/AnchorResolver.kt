/*
 * Merges heard words into anchors over the matched page indexes and stores them in a shared
 * reference; when none result and fallback is allowed, it retries over a wider page range.
 */
package com.garrelia.core.media

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.math.min

internal class AnchorResolver(
    private val anchors:Ref.ObjectRef<List<AudiobookSync.Anchor>>,
    private val center:ReadAlongCenter,
    private val result:HeardResult,
    private val matchedIndexes:List<Int>,
    private val pages:PageTextCache,
    private val sync:AudiobookSync,
    private val threshold:Double,
    private val allowFallback:Boolean,
    private val position:Double
){

    suspend fun runAnchorResolve(scope:CoroutineScope){
        val heard=(result as HeardResult.Heard).words
        anchors.element=center.mergeSpans(heard,matchedIndexes,pages,sync,threshold)
        if(anchors.element.isEmpty()&&allowFallback){
            val chapter=sync.chapterRangeAt(position)
            // Clamps the chapter's range to existing pages, e.g. chapter 3..40 with 20 pages gives
            // 3..19; with no chapter, every page is searched.
            val fallback=if(chapter!=null)max(chapter.first,0)..min(chapter.last,max(0,pages.pageCount-1))else 0 until pages.pageCount
            anchors.element=center.mergeSpans(heard,fallback.toList(),pages,sync,threshold)
        }
    }
}
