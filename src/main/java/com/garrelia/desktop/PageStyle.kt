package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.garrelia.core.reader.ReaderFontFamily

/** The colours, text style and spacing a page is drawn with. */
internal data class PageStyle(
    val paper: Color,
    val ink: Color,
    val secondary: Color,
    private val isDark: Boolean,
    val text: TextStyle,
    /** The reader's extra word spacing, in em. */
    val wordSpacingEm: Double,
    /** Extra space between blocks, in em, null for the default. */
    val paragraphGapEm: Double?,
    val justified: Boolean,
    /** The font family per script. */
    val scriptFamilies: Map<ReaderFontFamily.Script, FontFamily>,
    /** The link colour. */
    val link: Color,
)
