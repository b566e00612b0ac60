/*
 * Runs confirm on the current text and both flags; onConfirmed follows only a true result.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

suspend fun ConfirmAction(
    confirm: suspend (String, Boolean, Boolean) -> Boolean,
    onConfirmed: () -> Unit,
    textState: MutableState<String>,
    firstFlagState: MutableState<Boolean>,
    secondFlagState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    val ok = confirm(textState.value, firstFlagState.value, secondFlagState.value)
    if (ok) onConfirmed()
    // Cleared whether confirm returned true or false.
    busyState.value = false
}
