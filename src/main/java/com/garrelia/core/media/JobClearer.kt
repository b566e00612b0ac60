/*
 * Runs a block, then clears the center's retry job only if no newer sequence has started
 * meanwhile.
 */
package com.garrelia.core.media

import kotlinx.coroutines.CoroutineScope

private class JobClearer(private val block:suspend()->Unit,private val center:ReadAlongCenter,private val generation:Int){

    suspend fun runJobScoped(scope:CoroutineScope){
        block()
        if(center.sequence==generation)center.retryJob=null
    }
}
