package com.garrelia.desktop

/**
 * State of a choice: the current choice, the value that was found, the
 * options offered and the callback that applies a choice.
 */
class ChoiceDialogState(
    val chosen: String?,
    val found: String?,
    val offered: List<String>,
    val choose: (String?) -> Unit,
)
