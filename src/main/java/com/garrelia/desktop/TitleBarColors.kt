/*
 * Maps the title bar's theme and interaction state to concrete colors, with each function choosing
 * a dark or a light constant from isDark. lookFor combines these into a Look for one window
 * button, pairing a background with a glyph tint.
 */
package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import com.garrelia.desktop.WindowButtonState.WindowButton

/**
 * Color rules for the custom title bar.
 */
internal object TitleBarColors {
    /** Opaque base background of the bar. */
    fun baseBackground(isDark: Boolean): Color = if (isDark) Color(0xFF202020) else Color(0xFFF3F3F3)

    /** Default glyph tint per theme, dimmed without keyboard focus. */
    fun glyphColor(
        isDark: Boolean,
        hasKeyboardFocus: Boolean,
    ): Color =
        when {
            // Without keyboard focus the tint matches inactiveGlyph, and this check comes before
            // the theme branches.
            !hasKeyboardFocus -> if (isDark) Color(0x5DFFFFFF) else Color(0x5C000000)
            isDark -> Color.White
            else -> Color(0xE4000000)
        }

    /** Glyph tint while pressed. */
    fun activeGlyph(isDark: Boolean): Color = if (isDark) Color(0xC5FFFFFF) else Color(0x9E000000)

    /** Dimmed glyph tint. */
    fun inactiveGlyph(isDark: Boolean): Color = if (isDark) Color(0x5DFFFFFF) else Color(0x5C000000)

    /** Faint hover wash. */
    fun hoverOverlay(isDark: Boolean): Color = if (isDark) Color(0x0FFFFFFF) else Color(0x09000000)

    fun dividerColor(isDark: Boolean): Color = if (isDark) Color(0x15FFFFFF) else Color(0x0F000000)

    /** Pressed wash. */
    fun pressedOverlay(isDark: Boolean): Color = if (isDark) Color(0x0AFFFFFF) else Color(0x06000000)

    /** Opaque background one step lighter than the base. */
    fun raisedBackground(isDark: Boolean): Color = if (isDark) Color(0xFF2C2C2C) else Color(0xFFF9F9F9)

    fun focusOutline(isDark: Boolean): Color = if (isDark) Color(0x33000000) else Color(0x0F000000)

    fun disabledBackground(isDark: Boolean): Color = if (isDark) Color(0x0FFFFFFF) else Color(0x09000000)

    /**
     * The order of precedence is Close while hovered or pressed, then pressed, then hovered, then
     * idle; for example, Minimize hovered in the dark theme gives hoverOverlay(true) with a white
     * glyph.
     */
    fun lookFor(
        button: WindowButton,
        isHovered: Boolean,
        isPressed: Boolean,
        isDark: Boolean,
        hasKeyboardFocus: Boolean,
    ): Look {
        // Only the idle branch uses this, so just an idle button dims without focus, while the
        // hover and press tints ignore focus.
        val glyph = glyphColor(isDark, hasKeyboardFocus)
        return when {
            button == WindowButton.Close && (isPressed || isHovered) ->
                if (isPressed) {
                    // A pressed Close gets a slightly translucent red with a dimmed white glyph,
                    // and a hovered Close gets an opaque red with a white glyph.
                    Look(Color(0xE6C42B1C), Color(0xB3FFFFFF))
                } else {
                    Look(Color(0xFFC42B1C), Color.White)
                }

            isPressed -> Look(pressedOverlay(isDark), activeGlyph(isDark))
            isHovered -> Look(hoverOverlay(isDark), if (isDark) Color.White else Color(0xE4000000))
            else -> Look(Color.Transparent, glyph)
        }
    }

    /**
     * Being a data class, two equal color pairs compare equal.
     */
    data class Look(
        val background: Color,
        val glyph: Color,
    )
}
