package com.garrelia.desktop

/** Names of markup pages by index. */
internal object MarkupPageNames {
    /**
     * Each index gives a distinct name; for example, 3 gives "markup-page-3".
     */
    fun markupPageName(index: Int) = "markup-page-$index"
}
