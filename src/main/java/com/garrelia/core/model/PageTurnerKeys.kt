/*
 * Holds optional forward and back page-turn bindings, resolves a key code to a direction, and
 * rebinds one direction while clearing the other if it shares the new input's code; the companion
 * turns keys into display labels.
 */
package com.garrelia.core.model

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class PageTurnerKeys(
    val forward: PageTurnerInput? = null,
    val back: PageTurnerInput? = null,
) {
    fun getInput(way: PageTurnerWay): PageTurnerInput? = when (way) {
        PageTurnerWay.forward -> forward
        PageTurnerWay.back -> back
    }

    /**
     * Forward is checked first, so if both bindings share a code, forward wins.
     */
    fun findDirection(code: Long): PageTurnerWay? = when {
        forward?.code == code -> PageTurnerWay.forward
        back?.code == code -> PageTurnerWay.back
        else -> null
    }

    /**
     * Key repeats and presses with Ctrl held never turn a page.
     */
    fun findDirectionFiltered(code: Long, isRepeat: Boolean, ctrlHeld: Boolean): PageTurnerWay? =
        if (isRepeat || ctrlHeld) null else findDirection(code)

    /**
     * Passing a null input clears that direction and leaves the other binding untouched.
     */
    fun withInput(input: PageTurnerInput?, way: PageTurnerWay): PageTurnerKeys = when (way) {
        PageTurnerWay.forward -> {
            val back = if (back != null && input != null && back.hasSameCode(input)) null else back
            copy(forward = input, back = back)
        }
        PageTurnerWay.back -> {
            val forward = if (forward != null && input != null && forward.hasSameCode(input)) null else forward
            copy(forward = forward, back = input)
        }
    }

    companion object {
        fun labelOf(c: ShortcutKey): String = when (c) {
            ShortcutKey.Left -> "←"
            ShortcutKey.Right -> "→"
            ShortcutKey.Up -> "↑"
            ShortcutKey.Down -> "↓"
            ShortcutKey.Return -> "Return"
            ShortcutKey.Escape -> "Escape"
            ShortcutKey.Plus -> "+"
            ShortcutKey.Minus -> "−"
            else -> c.label
        }

        /**
         * Falls back from the shortcut label to the trimmed, upper-cased text if it has no control
         * characters, else to "Key 42" for code 42.
         */
        fun labelOrDefault(c: ShortcutKey?, text: String?, code: Long): String {
            c?.let { return labelOf(it) }
            val t = text?.trim().orEmpty()
            if (t.isNotEmpty() && t.all { !it.isISOControl() }) return t.uppercase(Locale.ROOT)
            return "Key $code"
        }
    }
}
