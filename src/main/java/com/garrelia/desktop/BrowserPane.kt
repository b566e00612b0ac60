package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Canvas
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import org.cef.CefClient
import org.cef.browser.CalibreOffscreenBrowser
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * One JCEF off-screen browser whose frames are exposed as a Compose image.
 *
 * Input is dispatched straight to the browser.
 */
class BrowserPane(
  client: CefClient,
  url: String,
  width: Int,
  height: Int,
  scale: Double,
) {
  // Backed by Compose state so a new frame triggers recomposition.
  private val frameState: MutableState<ImageBitmap?> = mutableStateOf(null)

  var frame: ImageBitmap?
    get() = frameState.value
    private set(value) { frameState.value = value }

  // Frame completion counter; waitForRepaint suspends until it moves.
  private val frameSeq = AtomicLong(0)
  private val pendingWaits =
    ConcurrentHashMap.newKeySet<Pair<Long, CompletableDeferred<Unit>>>()

  private var onPost: (String) -> Unit = {}
  private var onQuery: (String) -> Unit = {}
  private var onConsole: (String) -> Unit = {}
  private var onError: (String) -> Unit = {}
  private var onClose: (String) -> Unit = {}

  fun setPostHandler(h: (String) -> Unit) { onPost = h }
  fun setQueryHandler(h: (String) -> Unit) { onQuery = h }
  fun setConsoleHandler(h: (String) -> Unit) { onConsole = h }
  fun setErrorHandler(h: (String) -> Unit) { onError = h }
  fun setCloseHandler(h: (String) -> Unit) { onClose = h }

  // Host part of the URL, or null if it can't be parsed.
  val hostId: String? = runCatching { URI(url).host }.getOrNull()

  // Time of the last mouse press or release, 0 if none yet.
  @Volatile private var lastInputAt: Long = 0

  // URLs requested for this browser; compared without their fragment.
  private val loadUrls: ConcurrentHashMap.KeySetView<String, Boolean> =
    ConcurrentHashMap.newKeySet()

  // Pending evaluateScript results, keyed by request id; the page
  // answers through window.cefQuery with ret:<id>:<json>.
  private val pendingResults = ConcurrentHashMap<Int, CompletableDeferred<String?>>()
  private val resultCounter = AtomicInteger(0)

  // Set once shutdown() runs, read by evaluateScript.
  @Volatile private var shuttingDown = false

  @Volatile private var width = width
  @Volatile private var height = height
  @Volatile private var scale = scale

  @Volatile private var disposed = false

  private val browser = CalibreOffscreenBrowser(
    client, url, width, height, scale, ::onFrameBuffer
  )

  init {
    loadUrls.add(url)
    BrowserEngine.browsers[browser] = this
    browser.createImmediately()
  }

  /** Milliseconds since the last mouse press or release, or -1 if there was none. */
  val idleMillis: Long get() =
    if (lastInputAt == 0L) -1L else System.currentTimeMillis() - lastInputAt

  fun hasLoadedUrl(target: String): Boolean {
    // For example, "book.html#p2" matches a stored "book.html#p1".
    val stripped = target.substringBefore('#')
    return loadUrls.any { it.substringBefore('#') == stripped }
  }

  fun loadPage(target: String) {
    // Only the latest target counts as visible after a load.
    loadUrls.clear()
    loadUrls.add(target)
    browser.loadURL(target)
  }

  private val canvas = Canvas()

  fun setSize(w: Int, h: Int, dpi: Double) {
    // Unchanged size and scale skip the resize call.
    if (w == this.width && h == this.height && dpi == this.scale) return
    this.width = w
    this.height = h
    this.scale = dpi
    browser.resize(w, h, dpi)
  }

  /** Suspends until CEF's off-screen painter produces the next frame. */
  suspend fun waitForRepaint(timeoutMs: Long = 600L) {
    // Records the frame count before asking for a repaint, so only a frame that completes after
    // this point releases the waiter. If the recorded count is 5, the frame that raises it to 6
    // passes the check below.
    val waiter = frameSeq.get() to CompletableDeferred<Unit>()
    pendingWaits.add(waiter)
    browser.repaint()
    withTimeoutOrNull(timeoutMs) { waiter.second.await() }
    pendingWaits.remove(waiter)
  }

  fun runScript(script: String) {
    if (disposed) return
    browser.executeJavaScript(script, browser.url ?: "", 0)
  }

  // Runs a JS expression and returns its JSON serialization, or `null`
  // if the page is gone or nothing answers within `timeoutMs`.
  suspend fun evaluateScript(script: String, timeoutMs: Long = 5_000): String? {
    if (disposed || shuttingDown) return null
    val id = resultCounter.incrementAndGet()
    val deferred = CompletableDeferred<String?>()
    pendingResults[id] = deferred
    // Encoding the script as a JSON string gives a quoted JS string literal, so quotes and
    // newlines in the script cannot break the wrapper. The indirect eval runs it in global scope.
    val scriptLiteral = JsonPrimitive(script).toString()
    runScript(
      "(function(){var __v;try{__v=(0,eval)($scriptLiteral);}catch(e){__v={error:String(e)};}" +
        "var __j;try{__j=JSON.stringify(__v===undefined?null:__v);}catch(e){__j='null';}" +
        "try{window.cefQuery({request:'ret:$id:'+__j,persistent:false," +
        "onSuccess:function(){},onFailure:function(){}});}catch(e){}})();"
    )
    // The entry is removed on every exit, including timeout and cancellation, so a late answer
    // finds nothing to complete.
    return try {
      withTimeoutOrNull(timeoutMs) { deferred.await() }
    } finally {
      pendingResults.remove(id)
    }
  }

  // Handles a message the page sent through cefQuery.
  fun dispatchMessage(msg: String) {
    when {
      msg.startsWith("ret:") -> {
        val body = msg.removePrefix("ret:")
        // A message such as "ret:7:{\"a\":1}" completes request 7 with {"a":1}. A non-numeric id,
        // or an id that already timed out, is dropped.
        val id = body.substringBefore(':').toIntOrNull() ?: return
        pendingResults[id]?.complete(body.substringAfter(':'))
      }
      msg.startsWith("post:") -> onPost(msg.removePrefix("post:"))
    }
  }

  fun notifyQuery(msg: String) = onQuery(msg)
  fun notifyConsole(msg: String) = onConsole(msg)
  fun notifyError(msg: String) = onError(msg)

  // Completes every suspended evaluateScript call/waitForRepaint now,
  // so a coroutine awaiting either never outlives the pane it was
  // talking to.
  fun shutdown(msg: String) {
    // Set before the pending calls are completed, so a call that starts afterwards returns null
    // instead of registering a result nothing will answer.
    shuttingDown = true
    pendingResults.values.forEach { it.complete(null) }
    pendingWaits.forEach { it.second.complete(Unit) }
    onClose(msg)
  }

  /**
   * Dispatches a synthetic mouse event to this browser.
   * [button] uses `MouseEvent`'s `BUTTON1`/`BUTTON2`/`BUTTON3` numbers.
   * [extraModifiers] is OR'd into the mask that [button] itself implies.
   */
  fun dispatchMouseEvent(id: Int, x: Int, y: Int, clickCount: Int = 0, button: Int = MouseEvent.BUTTON1, extraModifiers: Int = 0) {
    // No-op once disposed.
    if (disposed) return
    // Only presses and releases count as input; moves and wheel events don't.
    if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED) lastInputAt = System.currentTimeMillis()
    val modifiers = extraModifiers or when {
      id == MouseEvent.MOUSE_MOVED -> 0
      // The left-button down mask is set for presses and drags only. Other buttons never get a
      // down mask.
      button == MouseEvent.BUTTON1 && id != MouseEvent.MOUSE_RELEASED -> InputEvent.BUTTON1_DOWN_MASK
      else -> 0
    }
    // Move and drag events carry no button.
    val eventButton = if (id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED) MouseEvent.NOBUTTON else button
    browser.mouse(MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, x, y, clickCount, false, eventButton))
  }

  fun dispatchWheelEvent(x: Int, y: Int, wheelRotation: Int) {
    if (disposed) return
    browser.wheel(
      MouseWheelEvent(
        canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, x, y, 0,
        false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, wheelRotation,
      )
    )
  }

  fun dispose() {
    // Repeated calls are no-ops. Waiters are released before the browser closes.
    if (disposed) return
    disposed = true
    BrowserEngine.browsers.remove(browser)
    pendingResults.values.forEach { it.complete(null) }
    pendingWaits.forEach { it.second.complete(Unit) }
    // Errors while closing are ignored.
    runCatching { browser.close(true) }
  }

  private fun onFrameBuffer(
    buffer: ByteBuffer, bufWidth: Int, bufHeight: Int, dirtyRects: Array<Rectangle>,
  ) {
    // Four bytes per pixel. An 800x600 frame copies 1,920,000 bytes with a row stride of 3,200.
    val bytes = ByteArray(bufWidth * bufHeight * 4)
    // Rewinds so the copy always starts at the first pixel, wherever the buffer's position was
    // left.
    buffer.rewind()
    buffer.get(bytes)
    // The buffer is BGRA; it is copied so each frame gets its own bitmap.
    frame = Image.makeRaster(
      ImageInfo(
        bufWidth, bufHeight, ColorType.BGRA_8888,
        ColorAlphaType.PREMUL,
      ),
      bytes, bufWidth * 4,
    ).toComposeImageBitmap()
    val count = frameSeq.incrementAndGet()
    // A waiter is released once the count is past the value it recorded. The filter iterates a
    // copy, so removing entries while iterating is fine.
    pendingWaits.filter { it.first < count }.forEach {
      pendingWaits.remove(it)
      it.second.complete(Unit)
    }
  }
}
