package com.garrelia.desktop

/**
 * Panel state handed to its controls: the hidden and saving flags and the
 * toggle and save actions.
 */
class PanelState(
    val hidden: Boolean,
    val saving: Boolean,
    val toggle: () -> Unit,
    val save: () -> Unit,
)
