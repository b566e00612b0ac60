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

/** Puts the font family [name] in [text], where the fonts list tries it on a sample. */
internal fun updateSearchQuery(text: MutableState<String>, name: String) {
    text.value = name
}

/** Picks the font family [name] in the fonts list: its name goes to [text], and [flag] is set. */
internal fun applySearch(appState: AppState, text: MutableState<String>, flag: MutableState<Boolean>, name: String) {
    text.value = name
    flag.value = true
}
