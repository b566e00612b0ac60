package com.garrelia.core.support

/** A title and the words shown with it. */
data class LockNotice(
    val title: String,
    val words: String,
)
