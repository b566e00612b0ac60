package com.garrelia.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

/**
 * Tracks whether the window is fullscreen, restores its earlier placement, position and size on exit,
 * and controls the chrome shown while fullscreen.
 */
class FullscreenController(
    private val window: WindowState? = null,
    private val isMac: Boolean = AppDirectories.isMac,
) {
    companion object

    private var listener: WindowStateController? = null

    @JvmName("attachListener")
    fun setListener(listener: WindowStateController?) {
        this.listener = listener
    }

    private val fullscreenState = mutableStateOf(false)

    fun getFullscreen(): Boolean = fullscreenState.value

    /** Whether the window is fullscreen, under the name the window and the menus read it by. */
    val fullscreen: Boolean
        @JvmName("isFullscreenShown") get() = getFullscreen()

    private fun setFullscreen(value: Boolean) {
        fullscreenState.value = value
    }

    /**
     * Compared by identity in onTimeoutExpired, so two delays with equal millis are still
     * different timeouts.
     */
    class HideDelay(
        val millis: Long,
    )

    private class WindowSnapshot(
        val placement: WindowPlacement,
        val position: WindowPosition,
        val size: DpSize,
    )

    /**
     * True while the bars are shown: touching an edge sets it, and isImmersive needs it false.
     */
    private val chromeHiddenState = mutableStateOf(false)

    fun getChromeHidden(): Boolean = chromeHiddenState.value

    private fun setChromeHidden(value: Boolean) {
        chromeHiddenState.value = value
    }

    /** The pending timeout, if any; it is passed back to [onTimeoutExpired] once it has run out. */
    private val pendingTimeoutState = mutableStateOf<HideDelay?>(null)

    fun getPendingTimeout(): HideDelay? = pendingTimeoutState.value

    private fun setPendingTimeout(value: HideDelay?) {
        pendingTimeoutState.value = value
    }

    /** True while fullscreen and [getChromeHidden] is false. */
    val isImmersive: Boolean get() = getFullscreen() && !getChromeHidden()

    /**
     * Taken on entry only when a window is given, and cleared on every exit.
     */
    private var savedWindow: WindowSnapshot? = null

    /**
     * True when the listener already reported fullscreen on entry. The placement is then left alone,
     * and on exit the listener is asked to toggle back instead.
     */
    private var wasFullscreen = false

    fun enterFullscreen() {
        if (getFullscreen()) return
        setFullscreen(true)
        setChromeHidden(false)
        setPendingTimeout(null)
        if (!isMac) {
            listener?.setFullscreen(false)
        }
        val window = window ?: return
        savedWindow = WindowSnapshot(window.placement, window.position, window.size)
        // Always false on macOS, so there the placement is always set to fullscreen on entry and
        // restored on exit.
        wasFullscreen = !isMac && listener?.isFullscreen == true
        if (!wasFullscreen) {
            window.placement = WindowPlacement.Fullscreen
        }
    }

    fun exitFullscreen() {
        if (!getFullscreen()) return
        setFullscreen(false)
        setChromeHidden(false)
        setPendingTimeout(null)
        val window = window
        if (window != null) {
            if (wasFullscreen) {
                listener?.toggleFullscreen()
            } else {
                // Without a snapshot, both the listener and the window fall back to floating.
                val saved = savedWindow
                if (!isMac) {
                    listener?.setPlacement(saved?.placement ?: WindowPlacement.Floating)
                }
                if (saved != null) {
                    window.placement = saved.placement
                    window.size = saved.size
                    window.position = saved.position
                } else {
                    window.placement = WindowPlacement.Floating
                }
            }
        }
        // Reset so the next entry reads the listener again and takes a fresh snapshot.
        wasFullscreen = false
        savedWindow = null
        if (!isMac) {
            listener?.setFullscreen(true)
        }
    }

    fun toggleFullscreen() {
        if (getFullscreen()) exitFullscreen() else enterFullscreen()
    }

    /**
     * Shows the chrome when the pointer touches the top or bottom edge. While it is shown, a pointer
     * away from the bars starts a 700 ms timeout, and a pointer over them clears it.
     */
    fun onPointerMove(
        y: Float,
        windowHeight: Float,
    ) {
        if (!getFullscreen()) return
        // Example: with windowHeight 800, y at most 3 or at least 797 reveals the bars; y at most
        // 72 or at least 720 keeps them up.
        val inReveal = y <= 3f || y >= windowHeight - 3f
        if (inReveal) {
            setChromeHidden(true)
            setPendingTimeout(null)
            return
        }
        // While the bars are hidden, moves away from the edges do nothing.
        if (!getChromeHidden()) return
        if (y <= 72f || y >= windowHeight - 80f) {
            setPendingTimeout(null)
        } else if (getPendingTimeout() == null) {
            // Started only when none is pending, so further moves do not push the 700 ms back.
            setPendingTimeout(HideDelay(700))
        }
    }

    fun revealChrome() {
        if (!getFullscreen()) return
        // Toggles the bars: hides them at once if shown, otherwise shows them with a 3000 ms
        // auto-hide.
        if (getChromeHidden()) {
            setChromeHidden(false)
            setPendingTimeout(null)
        } else {
            setChromeHidden(true)
            setPendingTimeout(HideDelay(3000))
        }
    }

    fun hideChrome() {
        if (getFullscreen() && getChromeHidden()) {
            setChromeHidden(false)
            setPendingTimeout(null)
        }
    }

    /**
     * Called when [timeout] has run out. Does nothing unless it is still the pending timeout.
     */
    fun onTimeoutExpired(timeout: HideDelay) {
        if (getPendingTimeout() !== timeout) return // Superseded by a newer move.
        setPendingTimeout(null)
        setChromeHidden(false)
    }

    /**
     * now - Long.MIN_VALUE overflows to a negative number for any non-negative now, so the first
     * debounceToggle is never ignored.
     */
    private var lastToggleTime = Long.MIN_VALUE

    /**
     * Handles the fullscreen shortcut: Ctrl+Cmd+F on macOS, F11 elsewhere. The time of a toggle is
     * recorded for [debounceToggle].
     *
     * @param enabled when false, the shortcut is only handled while fullscreen.
     * @return true if the shortcut matched and was consumed.
     */
    fun handleKeyEvent(
        key: Key,
        isDown: Boolean,
        ctrl: Boolean = false,
        meta: Boolean = false,
        shift: Boolean = false,
        alt: Boolean = false,
        enabled: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        // When disabled, the shortcut still works while fullscreen, so fullscreen can always be
        // left.
        if (!enabled && !getFullscreen()) return false
        // Modifiers must match exactly: an extra Shift or Alt rejects the key.
        val matches = if (isMac) key == Key.F && ctrl && meta && !shift && !alt else key == Key.F11 && !ctrl && !meta && !shift && !alt
        if (!matches) return false
        // Consume both key down and key up, but toggle only on key down.
        if (isDown) {
            lastToggleTime = now
            toggleFullscreen()
        }
        return true
    }

    /** Passes a Compose [KeyEvent] to [handleKeyEvent]. */
    fun onKeyEvent(
        event: KeyEvent,
        enabled: Boolean,
    ): Boolean =
        handleKeyEvent(
            key = event.key,
            isDown = event.type == KeyEventType.KeyDown,
            ctrl = event.isCtrlPressed,
            meta = event.isMetaPressed,
            shift = event.isShiftPressed,
            alt = event.isAltPressed,
            enabled = enabled,
        )

    /**
     * Also not ignored when now is earlier than the last shortcut toggle, since the difference is
     * then negative.
     */
    fun debounceToggle(now: Long = System.currentTimeMillis()) {
        // Ignore a toggle within 400 ms after one made by the key shortcut.
        if (now - lastToggleTime in 0..399) return
        toggleFullscreen()
    }
}
