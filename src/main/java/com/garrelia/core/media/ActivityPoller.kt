/*
 * Polls one playback every 250 ms while the scope is active, mirroring its finished flag into the
 * center and reporting each position; it resets the center and stops once another playback is
 * current.
 */
package com.garrelia.core.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ActivityPoller(private val playback:PlaybackControl,private val center:ReadAlongCenter){

    /** Polls the playback state every 250 ms until another playback takes over. */
    suspend fun runActivityLoop(scope:CoroutineScope){
        var lastFinished=playback.isFinished
        center.finishedFlow.value=lastFinished
        while(scope.isActive){
            if(center.playback.currentSession?.second!==playback){center.reset();return}
            val finished=playback.isFinished
            // The finished state is published only when it changes.
            if(finished!=lastFinished){
                lastFinished=finished
                center.finishedFlow.value=lastFinished
                // Entered only when finished turns false: still playing within 1 of duration, with
                // chapterIndex at most 1 or segmentIndex equal to chapterIndex-1, asks the center
                // to stop.
                if(!finished&&playback.isPlaying&&playback.duration>0&&playback.position>=playback.duration-1&&(playback.chapterIndex<=1||playback.segmentIndex==playback.chapterIndex-1))center.invokeStopPlayback()
            }
            center.updatePosition(playback,playback.position)
            delay(250)
        }
    }
}
