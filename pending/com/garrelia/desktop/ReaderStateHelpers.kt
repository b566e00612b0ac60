package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the reader's small pieces of Compose state, as its effect and gesture
// handlers make them.

internal fun readBoolean(state: State<Boolean?>): Boolean? = state.value

internal fun setBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFocusedFlag(state: State<Boolean>): Boolean = state.value

internal fun setReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setTextState(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun <T> readRecord(state: State<T>): T = state.value
