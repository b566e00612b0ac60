package com.garrelia.desktop

import com.garrelia.core.model.FontFace as NoteFont

/**
 * Function-object form of a note font's display name, usable wherever a (NoteFont) -> String is expected.
 */
private data object NoteFontNameReference : (NoteFont) -> String {
    fun formatFont(font: NoteFont) = font.displayName
    override fun invoke(font: NoteFont) = formatFont(font)
}
