/*
 * Writes its fixed text into the given state through setTextValue.
 */
package com.garrelia.desktop

class SetTextAction(private val text: String, private val state: androidx.compose.runtime.MutableState<String?>) {
    fun assignText() { setTextValue(state, text) }
}
