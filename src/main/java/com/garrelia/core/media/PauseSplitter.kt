/*
 * Detects pauses in each audio file's waveform and gathers absolute word start offsets across
 * chapters; null is returned if any waveform fails or the scope is cancelled.
 */
package com.garrelia.core.media

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class PauseSplitter(
    private val files:List<File>,
    private val durations:List<Double>,
    private val chapters:List<AudiobookSync.TextChapter>,
    private val pageTextCache:PageTextCache,
    private val center:ReadAlongCenter
){

    suspend fun runPauseSplit(scope:CoroutineScope):Pair<ArrayList<PauseAlignment.Pause>,ArrayList<Int>>?{
        val all=ArrayList<PauseAlignment.Pause>()
        files.forEachIndexed{ i,f->
            val wave=runCatching{center.playback.computeWaveform(f)}.getOrNull()?:return null
            if(!scope.isActive)return null
            all+=PauseAlignment.detectPauses(wave,0.02,durations[i])
        }
        val starts=ArrayList<Int>()
        var base=0
        chapters.forEachIndexed{ i,c->
            if(c.spokenLength()>0)pageTextCache.loadPage(i).wordStarts.forEach{starts.add(base+it)}
            // Every chapter's length is added, spoken or not: lengths 10 and 5 put the third
            // chapter's word starts at 15 plus their own offsets.
            base+=c.length
        }
        return all to starts
    }
}
