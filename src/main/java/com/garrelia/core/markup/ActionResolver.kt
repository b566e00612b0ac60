/*
 * Turns a key and its modifier states into an editing action, with the chosen tool for digit
 * shortcuts. Checks run in order, and Alt blocks every shortcut.
 */
package com.garrelia.core.markup

object ActionResolver {
    enum class Action { undo, redo, tool, duplicate, delete, deselect }
    data class ActionMatch(val action: Action, val requestedTool: Tool? = null) {
        override fun toString(): String = "Found(action=$action, tool=$requestedTool)"
    }

    /** Maps a key and its modifiers to an editing action; null when [alt] is held or the key is no shortcut. */
    fun resolveKey(key: String, ctrl: Boolean, shift: Boolean, alt: Boolean): ActionMatch? {
        if (alt) return null
        // Shift changes undo to redo here. The later shortcuts need Shift released.
        if (ctrl && key.equals("z", ignoreCase = true)) {
            return ActionMatch(if (shift) Action.redo else Action.undo)
        }
        if (ctrl && !shift && key.length == 1 && key[0] in '1'..'9') {
            // Digits pick tools by position, so "1" maps to index 0 and "9" to index 8 of
            // Tool.allTools.
            return ActionMatch(Action.tool, Tool.allTools[key[0] - '1'])
        }
        return when {
            ctrl && !shift && key.equals("d", ignoreCase = true) -> ActionMatch(Action.duplicate)
            !ctrl && !shift && (key == "Delete" || key == "Backspace") ->
                ActionMatch(Action.delete)
            !ctrl && !shift && key == "Escape" -> ActionMatch(Action.deselect)
            else -> null
        }
    }
}
