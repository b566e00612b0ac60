/*
 * Lists the viewer's tools, marks four of them as ink tools, gives each a localized label, and
 * turns a stored name back into a tool.
 */
package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer

/**
 * The tools of the markup viewer.
 *
 * [Tool.isInkTool] is true for pen, pencil, highlighter and tape.
 */
enum class Tool {
    lasso, pen, pencil, highlighter, tape, eraser, shape, text, sticky, image, laser;

    val isInkTool: Boolean get() =
        this == pen || this == pencil || this == highlighter || this == tape

    val label: String get() = Localizer.localize(
        when (this) {
            lasso -> "Lasso"
            pen -> "Pen"
            pencil -> "Pencil"
            highlighter -> "Highlighter"
            tape -> "Tape"
            eraser -> "Eraser"
            shape -> "Shapes"
            text -> "Text"
            sticky -> "Sticky Note"
            image -> "Pictures"
            laser -> "Laser Pointer"
        }
    )

    companion object {
        // Holds every constant in declaration order, the same order as entries.
        val allTools = listOf(lasso, pen, pencil, highlighter, tape, eraser, shape, text, sticky, image, laser)
        // Compares exactly and case-sensitively with the lowercase constant names, so "Pen" or
        // null gives null.
        fun fromName(name: String?) = entries.firstOrNull { it.name == name }
    }
}
