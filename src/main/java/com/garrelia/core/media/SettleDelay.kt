/*
 * Waits six seconds, then sets the shared flag to true for whoever polls it.
 */
package com.garrelia.core.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal class SettleDelay(private val flag:Ref.BooleanRef){

    suspend fun runSettleDelay(scope:CoroutineScope){
        delay(6_000)
        flag.element=true
    }
}
