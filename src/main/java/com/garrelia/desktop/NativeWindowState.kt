/*
 * Makes a native Windows window fill its monitor and later puts it back, calling user32 functions
 * through JNA. enterFullscreen first records the window's style and placement, asks for the
 * rectangle of the nearest monitor, then strips the frame style bits and stretches the window over
 * that rectangle. It returns a SavedWindowState, which is the only input restoreWindow needs to
 * reapply the recorded style and placement. Both methods catch every failure: enterFullscreen
 * answers null and leaves the window unchanged if a query fails, and restoreWindow ignores errors.
 */
package com.garrelia.desktop

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

object NativeWindowState {
    /**
     * Custom getters, so the library and each function are looked up on every access rather than
     * held in a field.
     */
    private val user32: NativeLibrary get() = NativeLibrary.getInstance("user32")
    private val getWindowLongPtr: Function get() = user32.getFunction("GetWindowLongPtrW")
    private val setWindowLongPtr: Function get() = user32.getFunction("SetWindowLongPtrW")
    private val getWindowPlacement: Function get() = user32.getFunction("GetWindowPlacement")
    private val setWindowPlacement: Function get() = user32.getFunction("SetWindowPlacement")
    private val setWindowPos: Function get() = user32.getFunction("SetWindowPos")
    private val monitorFromWindow: Function get() = user32.getFunction("MonitorFromWindow")
    private val getMonitorInfo: Function get() = user32.getFunction("GetMonitorInfoW")

    fun enterFullscreen(windowHandle: Long): SavedWindowState? = runCatching {
        // A zero handle returns null before any native call; this return leaves enterFullscreen
        // itself, because runCatching is inline.
        if (windowHandle == 0L) return null
        val hwnd = Pointer(windowHandle)
        val style = getWindowLongPtr.invokeLong(arrayOf(hwnd, GWL_STYLE))
        // The API requires the struct's leading length field to hold the struct size. This buffer
        // is kept in the returned state for restoreWindow.
        val placement = Memory(WINDOWPLACEMENT_SIZE.toLong()).apply {
            clear()
            setInt(0, WINDOWPLACEMENT_SIZE)
        }
        // A zero result means the query failed, so fullscreen is abandoned before the window is
        // modified.
        if (getWindowPlacement.invokeInt(arrayOf(hwnd, placement)) == 0) return null

        // The nearest-monitor flag picks a monitor even when the window is off every screen.
        val monitor = monitorFromWindow.invokePointer(arrayOf(hwnd, MONITOR_DEFAULTTONEAREST))
            ?: return null
        val monitorInfo = Memory(MONITORINFO_SIZE.toLong()).apply {
            clear()
            setInt(0, MONITORINFO_SIZE)
        }
        if (getMonitorInfo.invokeInt(arrayOf(monitor, monitorInfo)) == 0) return null
        // rcMonitor of MONITORINFO
        val left = monitorInfo.getInt(4)
        val top = monitorInfo.getInt(8)
        val right = monitorInfo.getInt(12)
        val bottom = monitorInfo.getInt(16)
        // Clears the caption, resizable border, minimize and maximize bits, keeping all other
        // style bits.
        setWindowLongPtr.invokeLong(
            arrayOf(hwnd, GWL_STYLE, style and (WS_CAPTION or WS_THICKFRAME or WS_MINIMIZEBOX or WS_MAXIMIZEBOX).inv()),
        )
        // A null insert-after handle places the window at the top of the z-order. Size comes from
        // the monitor rectangle, e.g. left 1920, right 3840 gives width 1920. SWP_FRAMECHANGED
        // makes the new style take effect.
        setWindowPos.invokeInt(
            arrayOf(
                hwnd,
                null,
                left,
                top,
                right - left,
                bottom - top,
                SWP_NOOWNERZORDER or SWP_FRAMECHANGED,
            ),
        )
        // The style here is the original value read before the bits were stripped.
        SavedWindowState(windowHandle, style, placement)
    }.getOrNull()

    /**
     * The order matters: style first, then placement, then a no-move, no-size SetWindowPos with
     * SWP_FRAMECHANGED so the restored frame is redrawn. Errors are swallowed.
     */
    fun restoreWindow(state: SavedWindowState) {
        runCatching {
            val hwnd = Pointer(state.window)
            setWindowLongPtr.invokeLong(arrayOf(hwnd, GWL_STYLE, state.style))
            setWindowPlacement.invokeInt(arrayOf(hwnd, state.placement))
            setWindowPos.invokeInt(
                arrayOf(
                    hwnd,
                    null,
                    0,
                    0,
                    0,
                    0,
                    SWP_NOZORDER or SWP_NOOWNERZORDER or SWP_NOSIZE or SWP_NOMOVE or SWP_FRAMECHANGED,
                ),
            )
        }
    }

    /**
     * Holds the window handle, its original style and the placement buffer; the buffer must stay
     * reachable until restoreWindow runs.
     */
    class SavedWindowState(
        val window: Long,
        val style: Long,
        val placement: Memory,
    )

    private const val GWL_STYLE = -16
    private const val WS_CAPTION = 0x00C00000L
    private const val WS_THICKFRAME = 0x00040000L
    private const val WS_MINIMIZEBOX = 0x00020000L
    private const val WS_MAXIMIZEBOX = 0x00010000L
    private const val WINDOWPLACEMENT_SIZE = 44
    private const val MONITORINFO_SIZE = 40
    private const val MONITOR_DEFAULTTONEAREST = 2
    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_FRAMECHANGED = 0x0020
    private const val SWP_NOOWNERZORDER = 0x0200
}
