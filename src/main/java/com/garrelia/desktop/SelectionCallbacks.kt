package com.garrelia.desktop

/**
 * The nullable callbacks are optional, and translateText defaults to doing nothing.
 */
class SelectionCallbacks(
    val translate: (IntRange) -> Unit,
    val lookUp: (String) -> Unit,
    val readAloud: ((IntRange) -> Unit)? = null,
    val play: ((IntRange) -> Unit)? = null,
    val translateText: (String) -> Unit = {},
    val explain: ((IntRange) -> Unit)? = null,
)
