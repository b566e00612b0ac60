package com.garrelia.desktop

/**
 * The nullable callbacks are optional, and onTranslateText defaults to doing nothing.
 */
class SelectionCallbacks(
    val onWord: (IntRange) -> Unit,
    val onLookUp: (String) -> Unit,
    val onReadAloud: ((IntRange) -> Unit)? = null,
    val onPlay: ((IntRange) -> Unit)? = null,
    val onTranslateText: (String) -> Unit = {},
    val onExplain: ((IntRange) -> Unit)? = null,
)
