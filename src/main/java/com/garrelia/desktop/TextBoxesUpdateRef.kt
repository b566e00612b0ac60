/*
 * Wraps a PageEditor as a function value that hands each TextBox transform to the package-level
 * update.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.PageEditor
import com.garrelia.core.markup.TextBox

internal class TextBoxesUpdateRef(private val editor: PageEditor) : ((TextBox) -> TextBox) -> Unit {
  override operator fun invoke(update: (TextBox) -> TextBox) {
    com.garrelia.desktop.update(editor, update)
  }
}
