package com.garrelia.core.epub

/** Where a link inside a book points. */
sealed interface Link {
    /**
     * The fragment is never empty: an empty one becomes null.
     */
    data class InBook(val path: String, val fragment: String?) : Link
    data class Outside(val url: String) : Link
}
