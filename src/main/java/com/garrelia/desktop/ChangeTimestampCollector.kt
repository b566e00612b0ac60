/*
 * Writes the current wall-clock time into Compose state when a flow emits a changed value, always
 * skipping the first emission it receives.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class ChangeTimestampCollector<T>(
    private val skipFirst: Ref.BooleanRef,
    private val enabled: MutableState<Boolean>,
    private val lastValue: MutableState<Any?>,
    private val timestamp: MutableState<Long>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (skipFirst.element) {
            skipFirst.element = false
        } else if (!readLeftFlag(enabled) && value != readObject(lastValue)) {
            setLong(timestamp, System.currentTimeMillis())
        }
    }
}

private fun readLeftFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readObject(state: MutableState<Any?>): Any? = state.value

private fun setLong(state: MutableState<Long>, value: Long) {
    state.value = value
}
