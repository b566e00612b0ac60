package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The player's observed UI state. The values are held in [MutableState] so the view recomposes when
 * they change; [busy] is a plain flag.
 */
internal class PlayerUiState {
    /**
     * Starts with an empty title, position 0, an empty queue and no message.
     */
    private val titleState = mutableStateOf("")
    private val positionState = mutableStateOf(0.0)
    private val queueState = mutableStateOf(emptyList<String>())
    private val messageState = mutableStateOf<String?>(null)
    /**
     * Not backed by state, so setting it never triggers recomposition. Views read it only when
     * another change recomposes them.
     */
    var busy: Boolean = false
    var title: String
        get() = titleState.value
        set(value) {
            titleState.value = value
        }
    var position: Double
        get() = positionState.value
        set(value) {
            positionState.value = value
        }
    var queue: List<String>
        get() = queueState.value
        set(value) {
            queueState.value = value
        }
    var message: String?
        get() = messageState.value
        set(value) {
            messageState.value = value
        }
}
