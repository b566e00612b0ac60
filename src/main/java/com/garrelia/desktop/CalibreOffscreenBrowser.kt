package org.cef.browser

import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer
import org.cef.CefClient
import org.cef.callback.CefDragData
import org.cef.handler.CefRenderHandler
import org.cef.handler.CefScreenInfo

/**
 * An off-screen browser that draws into no window: each painted frame is handed to [onFrame] as
 * a BGRA buffer with its size and changed areas. It lives in JCEF's package because the browser
 * base class it builds on is not public there.
 */
@Suppress("EXPOSED_SUPER_CLASS", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")
class CalibreOffscreenBrowser(
    client: CefClient,
    url: String,
    width: Int,
    height: Int,
    scale: Double,
    private val onFrame: (ByteBuffer, Int, Int, Array<Rectangle>) -> Unit,
) : CefBrowser_N(client, url, null, null, null, null), CefRenderHandler {
    @Volatile private var viewRect = Rectangle(0, 0, width, height)
    @Volatile private var scaleFactor = scale
    private val paintListeners = java.util.concurrent.CopyOnWriteArrayList<Consumer<CefPaintEvent>>()

    override fun createImmediately() {
        createBrowser(client, 0, getUrl(), true, false, null, getRequestContext())
    }

    override fun getUIComponent(): Component? = null

    override fun getRenderHandler(): CefRenderHandler = this

    override fun createDevToolsBrowser(
        client: CefClient,
        url: String,
        context: CefRequestContext?,
        parent: CefBrowser_N?,
        inspectAt: Point?,
    ): CefBrowser_N? = null

    override fun createScreenshot(nativeResolution: Boolean): CompletableFuture<BufferedImage> =
        CompletableFuture.failedFuture(UnsupportedOperationException("An off-screen browser keeps no screenshots"))

    /** Gives the browser a new size and scale; it paints again at that size. */
    fun resize(width: Int, height: Int, scale: Double) {
        viewRect = Rectangle(0, 0, width, height)
        scaleFactor = scale
        wasResized(width, height)
    }

    /** Asks for a new frame of the whole view. */
    fun repaint() = invalidate()

    fun mouse(event: MouseEvent) = sendMouseEvent(event)

    fun wheel(event: MouseWheelEvent) = sendMouseWheelEvent(event)

    override fun getViewRect(browser: CefBrowser): Rectangle = viewRect

    override fun getScreenInfo(browser: CefBrowser, screenInfo: CefScreenInfo): Boolean {
        screenInfo.Set(scaleFactor, 32, 8, false, viewRect, viewRect)
        return true
    }

    override fun getScreenPoint(browser: CefBrowser, viewPoint: Point): Point = viewPoint

    override fun onPopupShow(browser: CefBrowser, show: Boolean) {}

    override fun onPopupSize(browser: CefBrowser, size: Rectangle) {}

    override fun onPaint(
        browser: CefBrowser,
        popup: Boolean,
        dirtyRects: Array<Rectangle>,
        buffer: ByteBuffer,
        width: Int,
        height: Int,
    ) {
        // Popups (select lists) are not drawn into the page's frame.
        if (popup) return
        onFrame(buffer, width, height, dirtyRects)
        if (paintListeners.isNotEmpty()) {
            val event = CefPaintEvent(browser, popup, dirtyRects, buffer, width, height)
            paintListeners.forEach { it.accept(event) }
        }
    }

    override fun addOnPaintListener(listener: Consumer<CefPaintEvent>) {
        paintListeners.add(listener)
    }

    override fun setOnPaintListener(listener: Consumer<CefPaintEvent>) {
        paintListeners.clear()
        paintListeners.add(listener)
    }

    override fun removeOnPaintListener(listener: Consumer<CefPaintEvent>) {
        paintListeners.remove(listener)
    }

    override fun onCursorChange(browser: CefBrowser, cursorType: Int): Boolean = false

    override fun startDragging(browser: CefBrowser, dragData: CefDragData, mask: Int, x: Int, y: Int): Boolean = false

    override fun updateDragCursor(browser: CefBrowser, operation: Int) {}
}
