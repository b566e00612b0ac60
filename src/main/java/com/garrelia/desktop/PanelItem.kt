/*
 * Models the entries of a panel over imported items. Each entry wraps an ImportedItem and a
 * showing flag, and a format also carries an optional archive name and an optional track count.
 */
package com.garrelia.desktop

import com.garrelia.core.export.ImportedItem

sealed interface PanelItem {
    val item: ImportedItem
    val showing: Boolean

    data class Format(
        override val item: ImportedItem,
        val inArchive: String?,
        val tracks: Int? = null,
        override val showing: Boolean = false,
    ) : PanelItem

    data class Cover(
        override val item: ImportedItem,
        override val showing: Boolean = false,
    ) : PanelItem

    /**
     * Unlike Format and Cover, Subtitles has no default for showing, so callers must always pass
     * it.
     */
    data class Subtitles(
        override val item: ImportedItem,
        override val showing: Boolean,
    ) : PanelItem
}
