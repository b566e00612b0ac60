package com.garrelia.core.readers

/** How a reader's name is shown in a message preview. */
object DisplayNames {
    /** The name trimmed, or null when nothing is left of it. */
    fun format(name: String): String? = name.trim().ifEmpty { null }
}
