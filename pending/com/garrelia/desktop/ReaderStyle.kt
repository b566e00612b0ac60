package com.garrelia.desktop

import androidx.compose.ui.text.font.FontFamily
import com.garrelia.core.markup.ImageCache
import com.garrelia.core.model.NoteStyle

/**
 * Settings for how the reader renders text.
 */
class ReaderStyle(
    /** Maps a style to a font family; null means the default family. */
    val fontFamilyResolver: (NoteStyle) -> FontFamily? = { null },
    val hyphenate: Boolean = true,
    val languageTag: String? = null,
    val markupOptions: ImageCache? = null,
    val embedFonts: Boolean = true
)
