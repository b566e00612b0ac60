package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.garrelia.core.reader.ReaderFontFamily

/**
 * How a reflowed page looks for the current reading settings: its colours, the body text style,
 * spacing, justification and the fonts given to other scripts. Built by [createPageStyle].
 */
data class NoteTheme(
    val background: Color,
    /** The colour of the words. */
    val text: Color,
    val secondary: Color,
    /** True when the page is dark. */
    val transparent: Boolean,
    /** The style of body text; headings and code are derived from it. */
    val body: TextStyle,
    val wordSpacing: Double,
    val paragraphSpacing: Double?,
    val justified: Boolean,
    val scriptFonts: Map<ReaderFontFamily.Script, FontFamily>,
    val accent: Color,
)
