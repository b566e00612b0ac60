/*
 * Callback that pushes a browse screen for an entry.
 */
package com.garrelia.desktop

import com.garrelia.core.opds.BrowseEntry

private class OpenEntryCallback(
    private val dispatcher: ActionDispatcher,
    private val entry: BrowseEntry?,
    private val libraryID: String
) : () -> Unit {
    override fun invoke() {
        // A null entry makes it do nothing.
        dispatcher.addItem(DesktopScreen.Browse(entry ?: return, libraryID))
    }
}
