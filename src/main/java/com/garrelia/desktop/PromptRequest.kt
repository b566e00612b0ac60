package com.garrelia.desktop

import kotlin.Pair

/**
 * A prompt asking for a typed value, with the actions it offers.
 *
 * @property title the prompt's title
 * @property message the text shown with the prompt
 * @property initial the value typed to begin with
 * @property actions the labelled actions offered, in order, each given the typed value
 */
internal class PromptRequest(
    val title: String,
    val message: String,
    val initial: String,
    val actions: List<Pair<String, (String) -> Unit>>,
)
