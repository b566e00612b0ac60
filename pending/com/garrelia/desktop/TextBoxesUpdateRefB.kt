package com.garrelia.desktop

import com.garrelia.core.markup.MarkupEditor
import com.garrelia.core.markup.TextBox

/**
 * Binds the editor so callers supply only a TextBox transform.
 */
internal class TextBoxesUpdateRefB(private val editor: MarkupEditor) : ((TextBox) -> TextBox) -> Unit {
  override operator fun invoke(update: (TextBox) -> TextBox) {
    com.garrelia.desktop.update(editor, update)
  }
}
