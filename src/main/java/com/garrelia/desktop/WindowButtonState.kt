/*
 * Tracks which title bar button is hovered and which is pressed, and turns a completed click into
 * a system command. Hit areas come in through hover, press and release, and any area that is not a
 * button maps to null.
 */
package com.garrelia.desktop

import com.garrelia.desktop.WindowHitTester.HitArea

/**
 * Hover/press tracking for the custom title bar buttons. A press followed by a
 * release over the same button yields the system command to send.
 */
class WindowButtonState(

) {
    enum class WindowButton { Minimize, Maximize, Close }

    /** WM_SYSCOMMAND codes. */
    enum class SystemCommand(val command: Int) {
        Minimize(0xF020),
        Maximize(0xF030),
        Restore(0xF120),
        Close(0xF060)
    }

    /**
     * Volatile, so reads through getHovered and getPressed from another thread see the latest
     * write; press and reset each write both fields, but the two writes are not atomic together.
     */
    @Volatile
    private var hovered: WindowButton? = null

    @Volatile
    private var pressed: WindowButton? = null

    private fun HitArea.toWindowButton(): WindowButton? {
        return when (this) {
            HitArea.Minimize -> WindowButton.Minimize
            HitArea.Maximize -> WindowButton.Maximize
            HitArea.Close -> WindowButton.Close
            else -> null
        }
    }

    fun hover(area: HitArea) {
        hovered = area.toWindowButton()
    }

    /**
     * Returns false and changes nothing for areas that are not buttons.
     */
    fun press(area: HitArea): Boolean {
        val button = area.toWindowButton() ?: return false
        pressed = button
        hovered = button
        return true
    }

    fun getHovered(): WindowButton? {
        return hovered
    }

    fun getPressed(): WindowButton? {
        return pressed
    }

    fun release(area: HitArea, maximized: Boolean): SystemCommand? {
        // pressed is cleared before the match check, so any release, even one off a button, ends
        // the press.
        val wasPressed = pressed
        pressed = null
        val button = area.toWindowButton()
        if (button == null || button != wasPressed) return null

        return when (button) {
            WindowButton.Minimize -> SystemCommand.Minimize
            // When already maximized the same button yields Restore (0xF120) instead of Maximize
            // (0xF030).
            WindowButton.Maximize -> if (maximized) SystemCommand.Restore else SystemCommand.Maximize
            WindowButton.Close -> SystemCommand.Close
        }
    }

    fun reset() {
        hovered = null
        pressed = null
    }
}
