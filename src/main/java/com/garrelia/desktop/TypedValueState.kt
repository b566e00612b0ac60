/*
 * Holds a type string and a value string as Compose state, so composables that read either one
 * recompose when it is reassigned.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class TypedValueState(
    initialType: String,
    initialValue: String,
) {
  var type by mutableStateOf(initialType)
  var value by mutableStateOf(initialValue)
}
