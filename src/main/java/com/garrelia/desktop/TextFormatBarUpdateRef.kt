/*
 * Like the editor-bound TextBox updater, but it also forwards the enabled flag fixed at
 * construction.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.PageEditor
import com.garrelia.core.markup.TextBox

internal class TextFormatBarUpdateRef(private val enabled: Boolean, private val editor: PageEditor) :
    ((TextBox) -> TextBox) -> Unit {
    override operator fun invoke(update: (TextBox) -> TextBox) {
        // The enabled flag is passed alongside the editor and transform on every call.
        com.garrelia.desktop.update(enabled, editor, update)
    }
}
