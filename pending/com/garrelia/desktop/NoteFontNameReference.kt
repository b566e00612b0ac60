package com.garrelia.desktop

import com.garrelia.core.model.NoteFont

/**
 * Function-object form of formatStyleName, usable wherever a (NoteFont) -> String is expected.
 */
private data object NoteFontNameReference : (NoteFont) -> String {
    fun formatFont(font: NoteFont) = formatStyleName(font)
    override fun invoke(font: NoteFont) = formatFont(font)
}
