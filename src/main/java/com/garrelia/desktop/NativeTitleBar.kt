package com.garrelia.desktop

import androidx.compose.ui.awt.ComposeWindow
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skiko.SkiaLayer

/**
 * Replaces Windows' caption with the app's own title bar by subclassing the
 * window procedure of the frame and of the Compose layer's window.
 */
internal class NativeTitleBar(
    /** The window itself; null means no scale can be read from it. */
    private val window: Window?,
    private val host: ShortcutHost,
    private val nativeCalls: NativeBinding,
    /** The window's handle, 0 while it has none. */
    private val windowHandleProvider: () -> Long,
    /** The Compose layer's content window, 0 when unknown. */
    private val layerHandleProvider: () -> Long,
) {

    constructor(window: Window, host: ShortcutHost) : this(
        window,
        host,
        NativeInvoker,
        { nativeHandle(window) },
        { layerHandle(window) },
    )

    /** The top-level frame window -- the one that owns the caption title bar. */
    @Volatile
    private var frameHandle: Pointer? = null

    /** The frame's window procedure from before we subclassed it. */
    @Volatile
    private var originalProc: Pointer? = null

    /**
     * The subclassed windows that are not [frameHandle] -- the Compose layer's.
     * The key is the window's address, the value the procedure it had before.
     */
    private val layerOriginalProcs = ConcurrentHashMap<Long, Pointer>()

    /** True once the procedure is in place. */
    @Volatile
    private var subclassed = false

    /** True while DwmExtendFrameIntoClientArea has extended the frame. */
    @Volatile
    private var frameExtended = false

    /**
     * The inset a maximized window needs, in pixels, as measured on the last
     * WM_NCCALCSIZE while maximized; 0 until then.
     */
    @Volatile
    private var zoomInset = 0

    /** True once a procedure-level failure has been logged: one, not one per message. */
    @Volatile
    private var errorReported = false

    /**
     * Both procedure objects are held as fields so that they live as long as this bar, because
     * native code calls through them while they are installed.
     */
    private val mainProc = object : Win32WindowProc {
        override fun callback(hWnd: Pointer?, uMsg: Int, wParam: Long, lParam: Long): Long =
            handleMessage(hWnd, uMsg, wParam, lParam)
    }

    private val layerProc = object : Win32WindowProc {
        override fun callback(hWnd: Pointer?, uMsg: Int, wParam: Long, lParam: Long): Long =
            handleLayerMessage(hWnd, uMsg, wParam, lParam)
    }

    private fun callUser32Long(function: String, vararg args: Any?): Long =
        nativeCalls.invokeLong("user32", function, *args)

    private fun callUser32Int(function: String, vararg args: Any?): Int =
        nativeCalls.invokeInt("user32", function, *args)

    private fun callDwmInt(function: String, vararg args: Any?): Int =
        nativeCalls.invokeInt("dwmapi", function, *args)

    fun isSubclassed(): Boolean = subclassed

    /**
     * Installs the procedure. Returns null on success, else the reason it was
     * not installed; whatever was done by then is taken back by [uninstall].
     * Never throws: a JNA error comes back as the reason.
     */
    fun install(): String? {
        // Installing twice does nothing the second time.
        if (isSubclassed()) return null
        val reason = try {
            installSubclass()
        } catch (error: Throwable) {
            "a JNA error: ${error.javaClass.simpleName}: ${error.message}"
        }
        // uninstall checks each step against the current state, so it can run after a failure at
        // any point of installSubclass.
        if (reason != null) uninstall()
        return reason
    }

    private fun installSubclass(): String? {
        val windowHandle = windowHandleProvider()
        // The handle is 0 until the window is shown.
        if (windowHandle == 0L) return "the window has no handle yet"
        // GetAncestor GA_ROOT: the frame that owns the caption.
        val hwnd = nativeCalls.invokePointer("user32", "GetAncestor", Pointer(windowHandle), GA_ROOT)
            ?: Pointer(windowHandle)
        frameHandle = hwnd

        // A window without a caption has no title bar to replace.
        if (getWindowStyle(hwnd) and WS_CAPTION != WS_CAPTION) return "the window has no caption style"

        val composition = Memory(4L).also { it.setInt(0L, 0) }
        val compositionResult = callDwmInt("DwmIsCompositionEnabled", composition)
        // Both the HRESULT and the BOOL written into the buffer must report composition on.
        if (compositionResult != 0 || composition.getInt(0L) == 0) {
            return "DWM composition is off (HRESULT 0x${Integer.toHexString(compositionResult)})"
        }
        val extended = extendFrame(hwnd, TOP_FRAME_EXTENSION)
        if (extended != 0) {
            return "DwmExtendFrameIntoClientArea failed (HRESULT 0x${Integer.toHexString(extended)})"
        }
        frameExtended = true

        val originalProcValue = callUser32Long("GetWindowLongPtrW", hwnd, GWLP_WNDPROC)
        if (originalProcValue == 0L) {
            return "GetWindowLongPtrW gave no window procedure " +
                "(error ${nativeCalls.getLastError()})"
        }
        // The list keeps this bar, and with it both procedure objects, reachable while native code
        // may still call them. The identity check keeps a repeated install from adding it twice.
        synchronized(instances) { if (instances.none { it === this }) instances += this }
        originalProc = Pointer(originalProcValue)
        // originalProc and subclassed are set before the swap, because the new procedure can
        // receive messages as soon as SetWindowLongPtrW stores it and reads both fields.
        subclassed = true
        val previous = callUser32Long(
            "SetWindowLongPtrW",
            hwnd,
            GWLP_WNDPROC,
            Pointer(nativeCalls.subclassWindow(mainProc)),
        )
        // SetWindowLongPtrW returns 0 on failure, so subclassed is reset before the reason is
        // returned.
        if (previous == 0L) {
            subclassed = false
            return "SetWindowLongPtrW failed for the window " +
                "(error ${nativeCalls.getLastError()})"
        }
        // The procedure that was really replaced is the one to call on to.
        if (previous != originalProcValue) originalProc = Pointer(previous)

        val layer = findContentWindow(hwnd)
        if (layer == null) {
            Log.log("no Compose layer window found: the frame answers alone")
        } else if (!subclassLayer(layer)) {
            // Returning a reason here makes install() uninstall, which restores the frame's
            // procedure too.
            return "SetWindowLongPtrW failed for the Compose layer's window"
        }
        // SWP_FRAMECHANGED among the flags: WM_NCCALCSIZE comes at once.
        callUser32Int("SetWindowPos", hwnd, null, 0, 0, 0, 0, 0x0237)
        val handleDump = java.lang.Long.toHexString(Pointer.nativeValue(hwnd))
        val layerDump = layer?.let { "0x" + java.lang.Long.toHexString(Pointer.nativeValue(it)) } ?: "none"
        Log.log(
            "in place: window 0x$handleDump, layer $layerDump, dpi ${getDpi(hwnd)}",
        )
        return null
    }

    /** Puts Windows' frame back on the window, undoing only what is still ours. */
    fun uninstall() {
        val hwnd = frameHandle
        // This is cleared first, so both procedures pass every message straight through while they
        // are being taken off.
        subclassed = false
        // Whether anything was taken back, so the frame must be recomputed.
        var ours = false
        // Each entry is restored independently; a failure on one window does not stop the rest.
        for ((address, previous) in layerOriginalProcs) {
            try {
                val current = callUser32Long("GetWindowLongPtrW", Pointer(address), GWLP_WNDPROC)
                // The previous procedure is put back only while ours is still the current one.
                // Restoring over a later subclass would cut that procedure out.
                if (current == nativeCalls.subclassWindow(layerProc)) {
                    callUser32Long("SetWindowLongPtrW", Pointer(address), GWLP_WNDPROC, previous)
                    ours = true
                } else if (current != 0L && current != Pointer.nativeValue(previous)) {
                    Log.log("the Compose layer's window was subclassed after the app: left so, passed through")
                }
            } catch (_: Throwable) {
            }
        }
        val original = originalProc
        if (hwnd != null && original != null) {
            try {
                val current = callUser32Long("GetWindowLongPtrW", hwnd, GWLP_WNDPROC)
                if (current == nativeCalls.subclassWindow(mainProc)) {
                    callUser32Long("SetWindowLongPtrW", hwnd, GWLP_WNDPROC, original)
                    ours = true
                } else if (current != 0L && current != Pointer.nativeValue(original)) {
                    // Somebody subclassed after us: their procedure stays, ours passes through.
                    Log.log("the window was subclassed after the app: left so, passed through")
                }
            } catch (_: Throwable) {
            }
        }
        if (hwnd != null && frameExtended) {
            try {
                // A zero margin takes the frame extension back.
                extendFrame(hwnd, NO_FRAME_EXTENSION)
                frameExtended = false
                ours = true
            } catch (_: Throwable) {
            }
        }
        if (hwnd != null && ours) {
            try {
                // These are the same flags as on install, so the frame is recomputed with the
                // default procedure back in place.
                callUser32Int("SetWindowPos", hwnd, null, 0, 0, 0, 0, 0x0237)
                Log.log("taken away: Windows' own title bar again")
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Tells DWM whether the frame is dark: attribute 20 first, 19 if that
     * fails. Failures are ignored.
     */
    fun setDarkMode(dark: Boolean) {
        // Before install there is no frame, so nothing is set.
        val hwnd = frameHandle ?: return
        try {
            val flag = Memory(4L).also { it.setInt(0L, if (dark) 1 else 0) }
            val modern = callDwmInt("DwmSetWindowAttribute", hwnd, DWMWA_Win1011_USE_IMMERSIVE_DARK_MODE, flag, 4)
            if (modern != 0) {
                callDwmInt("DwmSetWindowAttribute", hwnd, DWMWA_LEGACY_10_IMMERSIVE_DARK_MODE, flag, 4)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Subclasses the Compose layer's window again once none of the windows
     * subclassed so far exists any longer. Cheap while one still stands.
     */
    fun pruneAndRefresh() {
        val hwnd = frameHandle ?: return
        if (!isSubclassed()) return
        try {
            // Any stored window that still exists ends the call. Only when all are gone is the map
            // emptied and the layer window searched for anew.
            if (layerOriginalProcs.keys.any { callUser32Int("IsWindow", Pointer(it)) != 0 }) {
                return
            }
            layerOriginalProcs.clear()
            findContentWindow(hwnd)?.let { subclassLayer(it) }
        } catch (_: Throwable) {
        }
    }

    /**
     * The inset of a maximized window's content, in pixels; 0 when it is not
     * maximized, nothing is installed, or on error. The inset measured on
     * WM_NCCALCSIZE is preferred over the computed frame thickness.
     */
    fun getFrameInset(): Int {
        val hwnd = frameHandle ?: return 0
        return try {
            if (!isMaximized(hwnd)) {
                0
            } else {
                zoomInset.takeIf { it > 0 } ?: getFrameThickness(hwnd)
            }
        } catch (_: Throwable) {
            0
        }
    }

    /** The scale of the window's screen; 1.0 when it cannot be read. */
    fun getScale(): Double = window?.graphicsConfiguration?.defaultTransform?.scaleY ?: 1.0

    /** Posts SC_KEYMENU with a space: opens Windows' own system menu. */
    fun sendSystemCommand() {
        val hwnd = frameHandle ?: return
        try {
            // The space in lParam is the one character that handleMessage lets through for
            // SC_KEYMENU.
            callUser32Int("PostMessageW", hwnd, WM_SYSCOMMAND, SC_KEYMENU.toLong(), (' '.code).toLong())
        } catch (_: Throwable) {
        }
    }

    /** Posts a system command (SC_MINIMIZE, SC_MAXIMIZE, SC_CLOSE...) without waiting for it. */
    fun postSystemCommand(command: Int) {
        val hwnd = frameHandle ?: return
        try {
            callUser32Int("PostMessageW", hwnd, WM_SYSCOMMAND, command.toLong(), 0L)
        } catch (_: Throwable) {
        }
    }

    /** Starts moving the window with the mouse. */
    fun startWindowDrag() {
        val hwnd = frameHandle ?: return
        try {
            // The capture is released first so the system's move loop can take the mouse.
            callUser32Int("ReleaseCapture")
            // SC_MOVE + HTCAPTION: the system's own move loop, posted rather
            // than sent so that this call returns first.
            callUser32Int("PostMessageW", hwnd, WM_SYSCOMMAND, (SC_MOVE + HTCAPTION).toLong(), 0L)
        } catch (_: Throwable) {
        }
    }

    private fun callOriginalProc(
        hwnd: Pointer?,
        message: Int,
        wParam: Long,
        lParam: Long,
        proc: Pointer?,
    ): Long = if (proc == null) {
        // With no previous procedure known, DefWindowProcW gives the default handling.
        callUser32Long("DefWindowProcW", hwnd, message, wParam, lParam)
    } else {
        callUser32Long("CallWindowProcW", proc, hwnd, message, wParam, lParam)
    }

    // An exception must not leave the window procedure: everything is caught
    // and logged once.
    @Suppress("TooGenericExceptionCaught")
    private fun handleMessage(hwnd: Pointer?, message: Int, wParam: Long, lParam: Long): Long {
        val proc = originalProc
        if (!subclassed) return callOriginalProc(hwnd, message, wParam, lParam, proc)
        // Set once the original procedure has run: a failure after it returns 0.
        var consumed = false
        try {
            // The caption style is checked on every message. Without it, no message is handled
            // here and everything passes through.
            val decorated = hwnd != null && getWindowStyle(hwnd) and WS_CAPTION == WS_CAPTION
            if (hwnd != null && decorated) {
                when (message) {
                    // Let the default procedure compute the client rect, then align it ourselves.
                    WM_NCCALCSIZE -> if (wParam != 0L && lParam != 0L) {
                        val proposed = Pointer(lParam)
                        val window = readRect(proposed)
                        // This is set before calling on, so a failure after the original procedure
                        // ran returns 0 rather than running it a second time.
                        consumed = true
                        callOriginalProc(hwnd, message, wParam, lParam, proc)
                        val maximized = isMaximized(hwnd)
                        val aligned = WindowHitTester.alignBox(
                            window,
                            readRect(proposed),
                            maximized,
                            getFrameThickness(hwnd),
                        )
                        // The measured inset is the aligned top minus the window top. For example,
                        // a maximized window at top -8 whose aligned client top is 0 gives an
                        // inset of 8, which getFrameInset prefers.
                        if (maximized) zoomInset = aligned.top - window.top
                        proposed.setInt(0L, aligned.left)
                        proposed.setInt(4L, aligned.top)
                        proposed.setInt(8L, aligned.right)
                        proposed.setInt(12L, aligned.bottom)
                        // The aligned rectangle has been written back into the first RECT.
                        // Returning 0 makes Windows take it as the client area as it stands.
                        return 0L
                    }
                    // Outside the app's areas (Nowhere), the default procedure does the hit test.
                    WM_NCHITTEST -> if (host.dirty) {
                        val area = hitTestArea(hwnd, lParam)
                        if (area != WindowHitTester.HitArea.Nowhere) {
                            return WindowHitTester.toHitCode(area).toLong()
                        }
                    }
                    WM_NCMOUSEMOVE -> {
                        host.metrics.hover(toArea(wParam))
                        // Tracking is requested on each move so that WM_NCMOUSELEAVE arrives and
                        // resets the hover state.
                        trackMouseLeave(hwnd)
                        host.snapshotButtons()
                    }
                    WM_NCLBUTTONDOWN, WM_NCLBUTTONDBLCLK -> {
                        host.syncMenuState()
                        // press is true when one of the app's buttons took the press. Returning 0
                        // keeps DefWindowProc from running its own button handling.
                        if (host.metrics.press(toArea(wParam))) {
                            host.snapshotButtons()
                            return 0L
                        }
                    }
                    WM_NCLBUTTONUP -> {
                        val area = toArea(wParam)
                        // The maximized state lets the maximize button's release pick between
                        // maximize and restore.
                        val done = host.metrics.release(area, isMaximized(hwnd))
                        host.snapshotButtons()
                        // The command chosen on release is posted, so it runs after this message
                        // has returned.
                        done?.command?.let {
                            callUser32Int("PostMessageW", hwnd, WM_SYSCOMMAND, it.toLong(), 0L)
                        }
                        // The buttons are ours: DefWindowProc gets nothing of them.
                        if (area == WindowHitTester.HitArea.Minimize ||
                            area == WindowHitTester.HitArea.Maximize ||
                            area == WindowHitTester.HitArea.Close
                        ) {
                            return 0L
                        }
                    }
                    WM_NCRBUTTONDOWN -> host.syncMenuState()
                    // SC_KEYMENU is swallowed unless it comes with a space (Alt+Space).
                    WM_SYSCOMMAND -> if ((wParam.toInt() and SYSCOMMAND_MASK) == SC_KEYMENU) {
                        // For SC_KEYMENU, lParam carries the character. Only a space (Alt+Space)
                        // reaches the system menu; everything else, such as Alt pressed alone with
                        // lParam 0, is swallowed.
                        if (lParam != (' '.code).toLong()) return 0L
                    }
                    WM_NCMOUSELEAVE -> {
                        host.metrics.reset()
                        host.snapshotButtons()
                    }
                    // The top margin is extended again whenever DWM composition changes state.
                    WM_DWMCOMPOSITIONCHANGED -> extendFrame(hwnd, TOP_FRAME_EXTENSION)
                }
            }
            // The window is going away: call on, then stop handling messages.
            if (message == WM_NCDESTROY) {
                consumed = true
                val result = callOriginalProc(hwnd, message, wParam, lParam, proc)
                subclassed = false
                return result
            }
        } catch (error: Throwable) {
            logFailure(error)
            // After a failure, a message the original procedure already handled is answered with
            // 0; any other message still goes to the original.
            if (consumed) return 0L
        }
        return callOriginalProc(hwnd, message, wParam, lParam, proc)
    }

    /**
     * The Compose layer's window procedure. Over a frame area of the title bar
     * it answers HTTRANSPARENT to WM_NCHITTEST, so the hit test goes on to the
     * frame window and [handleMessage]; everything else passes through.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun handleLayerMessage(layer: Pointer?, message: Int, wParam: Long, lParam: Long): Long {
        // The procedure to call on to is looked up by this window's address. With none stored,
        // DefWindowProcW answers.
        val proc = layer?.let { layerOriginalProcs[Pointer.nativeValue(it)] }
        if (!subclassed) return callOriginalProc(layer, message, wParam, lParam, proc)
        try {
            val hwnd = frameHandle
            // HTTRANSPARENT makes the system pass the hit test on to the window beneath, the
            // frame, where handleMessage answers it with the caption and button codes.
            if (message == WM_NCHITTEST && hwnd != null && host.dirty &&
                (getWindowStyle(hwnd) and WS_CAPTION) == WS_CAPTION &&
                WindowHitTester.isFrameArea(hitTestArea(hwnd, lParam))
            ) {
                return HTTRANSPARENT.toLong()
            }
        } catch (error: Throwable) {
            logFailure(error)
        }
        return callOriginalProc(layer, message, wParam, lParam, proc)
    }

    /** Logs the first failure inside a window procedure, once only. */
    private fun logFailure(error: Throwable) {
        if (errorReported) return
        errorReported = true
        Log.log("in the window procedure: ${error.javaClass.simpleName}: ${error.message}")
    }

    /** The title bar area under the screen point packed in [lParam]. */
    private fun hitTestArea(hwnd: Pointer, lParam: Long): WindowHitTester.HitArea = WindowHitTester.hitTest(
        (lParam and 0xFFFF).toShort().toInt(),
        ((lParam shr 16) and 0xFFFF).toShort().toInt(),
        buildMetrics(hwnd),
        host.barLayout,
    )

    /** The window's current geometry, read anew for each hit test. */
    private fun buildMetrics(hwnd: Pointer): WindowHitTester.Frame {
        val frame = getWindowRect(hwnd)
        // The client origin: the Compose layer's corner if one is subclassed, else the frame's client area.
        val origin = layerOriginalProcs.keys.firstOrNull()
            ?.let { getWindowRect(Pointer(it)).let { r -> r.left to r.top } }
            ?: getClientOrigin(hwnd)
        val thickness = getFrameThickness(hwnd)
        return WindowHitTester.Frame(
            window = frame,
            contentLeft = origin.first,
            contentTop = origin.second,
            band = thickness,
            corner = thickness * 2,
            maximized = isMaximized(hwnd),
        )
    }

    /** The area for a hit-test code, as non-client mouse messages carry it in wParam. */
    private fun toArea(hitCode: Long): WindowHitTester.HitArea = when (hitCode.toInt()) {
        HTCAPTION -> WindowHitTester.HitArea.Caption
        HTMINBUTTON -> WindowHitTester.HitArea.Minimize
        HTMAXBUTTON -> WindowHitTester.HitArea.Maximize
        HTCLOSE -> WindowHitTester.HitArea.Close
        else -> WindowHitTester.HitArea.Nowhere
    }

    private fun getWindowStyle(hwnd: Pointer): Long = callUser32Long("GetWindowLongPtrW", hwnd, GWL_STYLE)

    private fun isMaximized(hwnd: Pointer): Boolean = callUser32Int("IsZoomed", hwnd) != 0

    /** The window's dpi; 96 when it cannot be read. */
    private fun getDpi(hwnd: Pointer): Int {
        val dpi = try {
            callUser32Int("GetDpiForWindow", hwnd)
        } catch (_: Throwable) {
            96
        }
        // Zero or a negative value is read as 96, the same as a failed call.
        return if (dpi > 0) dpi else 96
    }

    /** The frame plus padded border thickness at the window's dpi. */
    private fun getFrameThickness(hwnd: Pointer): Int {
        val dpi = getDpi(hwnd)
        return try {
            callUser32Int("GetSystemMetricsForDpi", SM_CYFRAME, dpi) +
                callUser32Int("GetSystemMetricsForDpi", SM_CXPADDEDBORDER, dpi)
        } catch (_: Throwable) {
            // Without GetSystemMetricsForDpi: the system dpi's values.
            callUser32Int("GetSystemMetrics", SM_CYFRAME) + callUser32Int("GetSystemMetrics", SM_CXPADDEDBORDER)
        }
    }

    /**
     * A RECT is four ints at offsets 0, 4, 8 and 12: left, top, right and bottom.
     */
    private fun readRect(pointer: Pointer): WindowHitTester.Box = WindowHitTester.Box(
        pointer.getInt(0L),
        pointer.getInt(4L),
        pointer.getInt(8L),
        pointer.getInt(12L),
    )

    private fun getWindowRect(hwnd: Pointer): WindowHitTester.Box {
        val rect = Memory(16L)
        rect.clear()
        callUser32Int("GetWindowRect", hwnd, rect)
        return readRect(rect)
    }

    private fun getClientOrigin(hwnd: Pointer): Pair<Int, Int> {
        val point = Memory(8L)
        point.clear()
        callUser32Int("ClientToScreen", hwnd, point)
        return point.getInt(0L) to point.getInt(4L)
    }

    /** Asks for WM_NCMOUSELEAVE when the mouse leaves the non-client area. */
    private fun trackMouseLeave(hwnd: Pointer) {
        // This is TRACKMOUSEEVENT with 64-bit layout: cbSize at 0, dwFlags at 4, the window handle
        // at 8 and the hover time at 16, which clear() leaves at 0.
        val trackMouseEvent = Memory(24L)
        trackMouseEvent.clear()
        trackMouseEvent.setInt(0L, 24) // cbSize
        trackMouseEvent.setInt(4L, TME_LEAVE or TME_NONCLIENT)
        trackMouseEvent.setPointer(8L, hwnd)
        callUser32Int("TrackMouseEvent", trackMouseEvent)
    }

    /** Extends the DWM frame [margins] pixels into the client area at the top; returns the HRESULT. */
    private fun extendFrame(hwnd: Pointer, margins: Int): Int {
        val all = Memory(16L)
        all.clear()
        // MARGINS holds left, right, top and bottom ints, so offset 8 sets only the top height and
        // leaves the other sides at 0.
        all.setInt(8L, margins)
        return callDwmInt("DwmExtendFrameIntoClientArea", hwnd, all)
    }

    /** Puts [layerProc] on the Compose layer's window, remembering its previous procedure. */
    private fun subclassLayer(layer: Pointer): Boolean {
        val address = Pointer.nativeValue(layer)
        val previous = callUser32Long("GetWindowLongPtrW", layer, GWLP_WNDPROC)
        if (previous == 0L) return false
        // Stored before the swap: messages may arrive as soon as it is done.
        layerOriginalProcs[address] = Pointer(previous)
        val stored = callUser32Long(
            "SetWindowLongPtrW",
            layer,
            GWLP_WNDPROC,
            Pointer(nativeCalls.subclassWindow(layerProc)),
        )
        if (stored == 0L) {
            layerOriginalProcs.remove(address)
            return false
        }
        // If the procedure changed between the read and the swap, the one actually replaced is the
        // one to call on to.
        if (stored != previous) layerOriginalProcs[address] = Pointer(stored)
        return true
    }

    /**
     * The Compose layer's window: the provider's handle if it names a window
     * other than the frame, else the largest visible descendant, searched a
     * few levels deep.
     */
    private fun findContentWindow(hwnd: Pointer): Pointer? {
        val direct = layerHandleProvider()
        // A handle equal to the frame's own is no layer window, so the descendants are searched
        // instead.
        if (direct != 0L && direct != Pointer.nativeValue(hwnd)) return Pointer(direct)
        var bestHandle: Pointer? = null
        var bestArea = 0L

        fun visit(parent: Pointer, depth: Int) {
            // Depths 0 through 4 are visited, five levels below the frame.
            if (depth > 4) return
            var child = nativeCalls.invokePointer("user32", "GetWindow", parent, GW_CHILD)
            while (child != null) {
                if (callUser32Int("IsWindowVisible", child) != 0) {
                    val box = getWindowRect(child)
                    // The area is computed in Long so a large width times height cannot overflow
                    // Int.
                    val area = box.width.toLong() * box.height
                    if (area > bestArea) {
                        bestArea = area
                        bestHandle = child
                    }
                }
                // Children of hidden windows are visited as well; only the candidates themselves
                // must be visible.
                visit(child, depth + 1)
                child = nativeCalls.invokePointer("user32", "GetWindow", child, GW_HWNDNEXT)
            }
        }
        visit(hwnd, 0)
        return bestHandle
    }

    companion object {

        /** Whether Windows reports a screen reader running; false when it cannot be read. */
        fun queryFlag(q: NativeBinding = NativeInvoker): Boolean = try {
            // The call's result and the BOOL it writes must both be nonzero for the flag to be
            // true.
            val flag = Memory(4L).also { it.setInt(0L, 0) }
            q.invokeInt(
                "user32",
                "SystemParametersInfoW",
                SPI_GETSCREENREADER,
                0,
                flag,
                0,
            ) != 0 && flag.getInt(0L) != 0
        } catch (_: Throwable) {
            false
        }

        /** The window's handle: Compose's first, then JNA's; 0 when there is none. */
        fun nativeHandle(window: Window): Long {
            // Any failure reading Compose's handle falls back to JNA's.
            val composeHandle = try {
                (window as? ComposeWindow)?.windowHandle ?: 0L
            } catch (_: Throwable) {
                0L
            }
            if (composeHandle != 0L) return composeHandle
            return try {
                Native.getWindowID(window)
            } catch (_: Throwable) {
                0L
            }
        }

        /** The content window of the [SkiaLayer] inside the window; 0 when there is none. */
        fun layerHandle(window: Window): Long = try {
            findSkiaLayer(window)?.contentHandle ?: 0L
        } catch (_: Throwable) {
            0L
        }

        /**
         * The search is depth-first, and the first SkiaLayer found is returned.
         */
        private fun findSkiaLayer(component: Component): SkiaLayer? {
            if (component is SkiaLayer) return component
            if (component is Container) {
                for (child in component.components) {
                    findSkiaLayer(child)?.let { return it }
                }
            }
            return null
        }

        /** Every bar that has installed its procedure; never removed. */
        private val instances = Collections.synchronizedList(mutableListOf<NativeTitleBar>())

        private const val GA_ROOT = 2
        private const val GW_HWNDNEXT = 2
        private const val GW_CHILD = 5

        private const val SPI_GETSCREENREADER = 0x0046

        private const val DWMWA_Win1011_USE_IMMERSIVE_DARK_MODE = 20
        private const val DWMWA_LEGACY_10_IMMERSIVE_DARK_MODE = 19

        private const val GWLP_WNDPROC = -4
        private const val GWL_STYLE = -16
        private const val WS_CAPTION = 0x00C00000L

        private const val TOP_FRAME_EXTENSION = 1
        private const val NO_FRAME_EXTENSION = 0

        private const val WM_NCDESTROY = 0x0082
        private const val WM_NCCALCSIZE = 0x0083
        private const val WM_NCHITTEST = 0x0084
        private const val WM_NCMOUSEMOVE = 0x00A0
        private const val WM_NCLBUTTONDOWN = 0x00A1
        private const val WM_NCLBUTTONUP = 0x00A2
        private const val WM_NCLBUTTONDBLCLK = 0x00A3
        private const val WM_NCRBUTTONDOWN = 0x00A4
        private const val WM_SYSCOMMAND = 0x0112
        private const val WM_NCMOUSELEAVE = 0x02A2
        private const val WM_DWMCOMPOSITIONCHANGED = 0x031E

        private const val SC_MOVE = 0xF010
        private const val SC_KEYMENU = 0xF100

        // The low four bits of a WM_SYSCOMMAND wParam are the system's own.
        private const val SYSCOMMAND_MASK = 0xFFF0

        private const val HTTRANSPARENT = -1
        private const val HTCAPTION = 2
        private const val HTMINBUTTON = 8
        private const val HTMAXBUTTON = 9
        private const val HTCLOSE = 20

        private const val TME_LEAVE = 0x00000002
        private const val TME_NONCLIENT = 0x00000010

        private const val SM_CYFRAME = 33
        private const val SM_CXPADDEDBORDER = 92
    }
}

/** The window's own title bar, under the name the title bar's buttons reach it by. */
internal typealias WindowChrome = NativeTitleBar
