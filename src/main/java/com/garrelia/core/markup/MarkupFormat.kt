/*
 * Names the text and paragraph formats that markup commands apply, and maps keyboard shortcut
 * characters onto them.
 */
package com.garrelia.core.markup

enum class MarkupFormat {
    bold,
    italic,
    underline,
    strikethrough,
    alignLeft,
    centre,
    alignRight,
    bullets,
    numbers,
    checklist,
    indent,
    outdent;

    /**
     * The character is lowercased first, so 'B' without shift still gives bold; bracket keys give
     * outdent or indent unshifted and left or right alignment shifted, while bold, italic and
     * underline answer only without shift.
     */
    companion object {
        /** Maps a shortcut character, with or without shift, to a format, if it has one. */
        fun fromChar(c: Char, shift: Boolean): MarkupFormat? = when (c.lowercaseChar()) {
            'b' -> if (!shift) bold else null
            'i' -> if (!shift) italic else null
            'u' -> if (!shift) underline else null
            '[' -> if (shift) alignLeft else outdent
            ']' -> if (shift) alignRight else indent
            '\\' -> if (shift) centre else null
            'x' -> if (shift) strikethrough else null
            '8' -> if (shift) bullets else null
            '7' -> if (shift) numbers else null
            'l' -> if (shift) checklist else null
            else -> null
        }
    }
}
