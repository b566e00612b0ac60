/*
 * Starts one embedded Chromium engine per process through JCEF, with windowless rendering and a
 * profile kept under the IPC directory, and routes the events of every browser through one shared
 * client. createClient must run before any browser exists. It loads the native libraries for the
 * platform, builds the CefApp, registers the handlers and writes a marker file that the first
 * created browser deletes. Content comes from the calibre-book scheme, whose factory looks the URL
 * host up in sites and streams that BookIndex response, while the resource filter cancels every
 * other scheme except data and blob. Queries, load results, navigations, popups and render crashes
 * are forwarded to the BrowserPane found in browsers, and events from unregistered browsers are
 * refused or ignored.
 */
package com.garrelia.desktop

import com.garrelia.core.engine.EngineInstaller
import com.garrelia.core.engine.EngineInstaller.EnginePlatform
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import org.cef.CefApp
import org.cef.CefClient
import org.cef.CefSettings
import org.cef.SystemBootstrap
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefCallback
import org.cef.callback.CefContextMenuParams
import org.cef.callback.CefJSDialogCallback
import org.cef.callback.CefMenuModel
import org.cef.callback.CefQueryCallback
import org.cef.callback.CefSchemeHandlerFactory
import org.cef.callback.CefSchemeRegistrar
import org.cef.handler.CefAppHandlerAdapter
import org.cef.handler.CefContextMenuHandlerAdapter
import org.cef.handler.CefJSDialogHandler
import org.cef.handler.CefJSDialogHandlerAdapter
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.cef.handler.CefRequestHandler
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * The single embedded-Chromium engine of this process.
 *
 * Every browser shares [client]; what differs between them is looked up from
 * [browsers] in the handlers below.
 */
internal object BrowserEngine {

    /** Every live engine browser and its owner-side gate, by CEF identity. */
    val browsers = ConcurrentHashMap<CefBrowser, BrowserPane>()

    /** Book indexes, keyed by the host of their calibre-book URLs. */
    val sites = ConcurrentHashMap<String, BookIndex>()

    /**
     * Null until createClient succeeds; after a failed start it stays null, so a later
     * createClient call tries the whole startup again.
     */
    @Volatile
    private var client: CefClient? = null

    /** The most recent startup failure. */
    @Volatile
    private var lastError: String? = null

    /** How long the engine took to start, or 0 if it has not started. */
    @Volatile
    private var startupMillis: Long = 0

    /** True while [createClient] is running. */
    @Volatile
    var isStarting: Boolean = false
        /**
         * Only createClient changes this flag; its finally block clears it whether startup
         * succeeds or throws.
         */
        private set

    /** Marker file written while the engine starts; removed once the first browser exists. */
    @Volatile
    var startingMarker: File? = null

    /**
     * True only after startup and handler registration have both succeeded, because client is
     * assigned last.
     */
    val isClientCreated: Boolean get() = client != null

    /**
     * Read once when the object initializes; any value, even an empty one, turns tracing on.
     */
    private val traceEnabled: Boolean = System.getenv("CALIBRE_READER_ENGINE_TRACE") != null

    /**
     * Set as soon as startEngine returns, so it holds the CefApp even when creating the client or
     * registering the handlers throws afterwards.
     */
    @Volatile
    private var app: CefApp? = null

    /**
     * The message lambda runs only when tracing is on, so callers can build long strings without
     * cost otherwise.
     */
    fun trace(describe: () -> String) {
        if (traceEnabled) System.err.println("[engine] ${describe()}")
    }

    /**
     * Starts Chromium (once per process) and returns the shared client.
     */
    @Synchronized
    fun createClient(engineDir: File, platform: EnginePlatform, ipcDir: File): CefClient {
        // Together with @Synchronized, a caller that waited on another thread's startup gets the
        // same client back here instead of starting Chromium a second time.
        client?.let { return it }
        val started = System.nanoTime()
        isStarting = true
        // The file holds the platform key. Only onAfterCreated deletes it, so it stays on disk if
        // startup throws or no browser is ever created.
        val marker = File(EngineInstaller.engineDir(ipcDir), ".starting")
        marker.parentFile.mkdirs()
        marker.writeText(platform.key)
        startingMarker = marker
        try {
            val engine = startEngine(engineDir, platform, ipcDir)
            app = engine
            // A null client fails here with a NullPointerException, which the catch below records
            // in lastError.
            val shared = engine.createClient()!!
            registerHandlers(shared)
            client = shared
            // Nanoseconds become whole milliseconds by integer division: 1_500_000_000 ns gives
            // 1500.
            startupMillis = (System.nanoTime() - started) / 1_000_000
            // Dispose the engine when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { shutdown(engine) })
            return shared
        } catch (error: Throwable) {
            // The message falls back to the exception's string form, and the error is rethrown
            // unchanged after being recorded.
            lastError = error.message ?: error.toString()
            throw error
        } finally {
            isStarting = false
        }
    }

    private fun startEngine(engineDir: File, platform: EnginePlatform, ipcDir: File): CefApp {
        val dirText = engineDir.absolutePath
        // Make the engine directory reachable through the library path.
        val loaderPath = System.getProperty("java.library.path") ?: ""
        // The check compares whole path entries, so calling this again adds nothing: with "/a:/b"
        // and dirText "/b" the property is left alone.
        if (dirText !in loaderPath.split(File.pathSeparator)) {
            System.setProperty(
                "java.library.path",
                if (loaderPath.isEmpty()) dirText else "$loaderPath${File.pathSeparator}$dirText"
            )
        }

        // The native libraries are loaded below by full path, so the bootstrap loader does nothing.
        SystemBootstrap.setLoader { }

        // These switches go to the app handler, to CefApp.startup on Linux and macOS, and to
        // CefApp.getInstance, each as a fresh array.
        val args = mutableListOf(
            "--disable-gpu",
            "--disable-gpu-compositing",
            "--disable-extensions",
            "--disable-component-update",
            "--no-first-run",
            "--disable-background-networking",
            "--disable-sync",
            "--disable-default-apps"
        )

        val ipc = ipcDir
        // The profile directory is created under the engine directory of ipcDir, and the cache and
        // the log file live inside it; the background colour has alpha 0.
        val settings = CefSettings().apply {
            windowless_rendering_enabled = true
            root_cache_path = File(EngineInstaller.engineDir(ipc), "profile").apply { mkdirs() }.absolutePath
            cache_path = File(root_cache_path, "cache").absolutePath
            persist_session_cookies = false
            log_severity = CefSettings.LogSeverity.LOGSEVERITY_ERROR
            log_file = File(root_cache_path, "engine.log").absolutePath
            background_color = CefSettings().ColorType(0, 0, 0, 0)
        }

        // Each add(0) inserts in front of the last one, so the list finally begins with
        // browser-subprocess-path, then main-bundle-path, then framework-dir-path; the keychain
        // switch goes at the end.
        if (platform.isMac) {
            // The bundle paths go in front of the other switches.
            args.add(0, "--framework-dir-path=$dirText/Chromium Embedded Framework.framework")
            args.add(0, "--main-bundle-path=$dirText/jcef Helper.app")
            args.add(0, "--browser-subprocess-path=$dirText/jcef Helper.app/Contents/MacOS/jcef Helper")
            args += "--use-mock-keychain"
        }

        // Added before CefApp.getInstance creates the app, which is when the scheme registration
        // and context callbacks below get their chance to run.
        CefApp.addAppHandler(EngineAppHandler(args.toTypedArray()))

        // Windows never calls CefApp.startup. linuxX64 loads the binding, runs startup, then loads
        // libcef. Every platform that is neither Windows nor linuxX64 takes the else branch and
        // loads the dylib.
        when {
            platform.isWindows -> {
                // Chromium's own libraries are loaded before the JCEF binding.
                System.load(File(engineDir, "chrome_elf.dll").absolutePath)
                System.load(File(engineDir, "libcef.dll").absolutePath)
                System.load(File(engineDir, "jcef.dll").absolutePath)
                settings.browser_subprocess_path = File(engineDir, "jcef_helper.exe").absolutePath
                settings.resources_dir_path = dirText
                settings.locales_dir_path = File(engineDir, "locales").absolutePath
            }
            platform == EnginePlatform.linuxX64 -> {
                System.load(File(engineDir, "libjcef.so").absolutePath)
                // A false result becomes NO_ENGINE, which createClient records in lastError and
                // rethrows.
                if (!CefApp.startup(args.toTypedArray())) {
                    throw IllegalStateException(NO_ENGINE)
                }
                System.load(File(engineDir, "libcef.so").absolutePath)
                settings.browser_subprocess_path = File(engineDir, "jcef_helper").absolutePath
                settings.resources_dir_path = dirText
                settings.locales_dir_path = File(engineDir, "locales").absolutePath
            }
            else -> {
                System.load(File(engineDir, "libjcef.dylib").absolutePath)
                settings.browser_subprocess_path = "$dirText/jcef Helper.app/Contents/MacOS/jcef Helper"
                if (!CefApp.startup(args.toTypedArray())) {
                    throw IllegalStateException(NO_ENGINE)
                }
            }
        }

        return CefApp.getInstance(args.toTypedArray(), settings)
    }

    /**
     * Handlers are attached before createClient publishes the client, so any browser made from it
     * is already covered by them.
     */
    private fun registerHandlers(client: CefClient) {
        client.addMessageRouter(CefMessageRouter.create().apply {
            addHandler(QueryRouterHandler(), true)
        })
        client.addLoadHandler(PageLoadHandler())
        client.addRequestHandler(BrowseRequestHandler())
        client.addLifeSpanHandler(BrowserLifeSpanHandler())
        client.addContextMenuHandler(ContextMenuBlocker())
        client.addJSDialogHandler(JSDialogSuppressor())
    }

    /**
     * Failures while disposing during JVM exit are swallowed, so the shutdown hook cannot throw.
     */
    private fun shutdown(engine: CefApp) {
        runCatching { engine.dispose() }
    }

    private const val NO_ENGINE = "The reading engine did not start."

    /**
     * Serves calibre-book requests from the book index registered for the URL's host;
     * an unknown host or a resource that cannot be produced gets a 404.
     */
    private object SchemeHandlerFactory : CefSchemeHandlerFactory {
        override fun create(
            browser: CefBrowser?,
            frame: CefFrame?,
            schemeName: String?,
            request: CefRequest
        ): CefResourceHandler? {
            // A missing URL or one that URI cannot parse yields no handler at all rather than a
            // 404.
            val url = request.url ?: return null
            val host = runCatching { URI(url).host }.getOrNull() ?: return null
            val site = sites[host] ?: return NotFoundResourceHandler
            // Both a thrown exception and a null result from createResponse end as a 404.
            val resource = runCatching { site.createResponse(url) }.getOrNull()
                ?: return NotFoundResourceHandler
            return ResourceResponseHandler(resource)
        }
    }

    /**
     * A new instance is created for each request, so readOffset counts only the bytes this request
     * has already copied.
     */
    private class ResourceResponseHandler(
        private val resource: BookIndex.WebResponse
    ) : CefResourceHandlerAdapter() {
        private var readOffset = 0

        override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
            // The whole body is already in memory, so the request continues at once.
            callback.Continue()
            return true
        }

        override fun getResponseHeaders(
            response: CefResponse,
            responseLength: IntRef,
            redirectUrl: StringRef
        ) {
            response.mimeType = resource.mimeType
            response.status = 200
            response.statusText = "OK"
            // The resource's header map is copied before changing it, and an encoding replaces
            // Content-Type, for example "text/html; charset=utf-8".
            val headers = HashMap(resource.headers)
            resource.encoding?.let { encoding ->
                headers["Content-Type"] = "${resource.mimeType}; charset=$encoding"
            }
            response.setHeaderMap(headers)
            // The full byte count is declared up front, and readResponse then streams exactly that
            // many bytes.
            responseLength.set(resource.data.size)
        }

        override fun readResponse(
            dataOut: ByteArray,
            bytesToRead: Int,
            bytesRead: IntRef,
            callback: CefCallback
        ): Boolean {
            // For a 10000-byte body read 4096 at a time, the chunks are 4096, 4096 and 1808; the
            // next call gets 0 and returns false to end the body.
            val chunk = minOf(bytesToRead, resource.data.size - readOffset)
            if (chunk <= 0) {
                bytesRead.set(0)
                return false
            }
            System.arraycopy(resource.data, readOffset, dataOut, 0, chunk)
            readOffset += chunk
            bytesRead.set(chunk)
            return true
        }
    }

    /**
     * Holds no state, so one object answers every miss: status 404 with an empty body.
     */
    private object NotFoundResourceHandler : CefResourceHandlerAdapter() {
        override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
            callback.Continue()
            return true
        }

        override fun getResponseHeaders(
            response: CefResponse,
            responseLength: IntRef,
            redirectUrl: StringRef
        ) {
            response.status = 404
            response.mimeType = "text/plain"
            responseLength.set(0)
        }

        override fun readResponse(
            dataOut: ByteArray,
            bytesToRead: Int,
            bytesRead: IntRef,
            callback: CefCallback
        ): Boolean {
            bytesRead.set(0)
            return false
        }
    }

    /**
     * Returning true cancels the load. A URL without a colon is compared whole, and the scheme is
     * lowercased first, so "Data:" passes like "data:".
     */
    private object ResourceRequestFilter : CefResourceRequestHandlerAdapter() {
        // Cancels every resource load except calibre-book, data and blob URLs.
        override fun onBeforeResourceLoad(
            browser: CefBrowser?,
            frame: CefFrame?,
            request: CefRequest
        ): Boolean {
            val url = request.url ?: return true
            return when (url.substringBefore(':').lowercase()) {
                "calibre-book", "data", "blob" -> false
                else -> true
            }
        }
    }

    /**
     * Passes the engine's switches, registers the calibre-book scheme and,
     * once the context exists, its handler factory.
     */
    private class EngineAppHandler(args: Array<String>) : CefAppHandlerAdapter(args) {
        override fun onRegisterCustomSchemes(registrar: CefSchemeRegistrar) {
            registrar.addCustomScheme(
                "calibre-book",
                true, false, false, true, true, false, true
            )
        }

        /**
         * The empty domain makes this one factory answer every calibre-book host; the per-host
         * choice happens in the sites lookup.
         */
        override fun onContextInitialized() {
            CefApp.getInstance().registerSchemeHandlerFactory(
                "calibre-book",
                "",
                SchemeHandlerFactory
            )
        }
    }

    private class QueryRouterHandler : CefMessageRouterHandlerAdapter() {
        override fun onQuery(
            browser: CefBrowser,
            frame: CefFrame,
            queryId: Long,
            request: String,
            persistent: Boolean,
            callback: CefQueryCallback
        ): Boolean {
            // Queries from browsers not in browsers return false, which leaves them unanswered by
            // this handler.
            val pane = browsers[browser] ?: return false
            // Queries from frames the link policy does not accept for this pane are refused.
            if (!LinkPolicy.isSameBook(frame.isMain, frame.url, pane.hostId)) {
                // A refused query fails with code 0 and an empty message but still counts as
                // handled.
                callback.failure(0, "")
                return true
            }
            // Only the first 120 characters of the request reach the trace output.
            trace { "query ${request.take(120)}" }
            pane.dispatchMessage(request)
            // The reply is always empty; the pane receives the message through dispatchMessage,
            // not through the query answer.
            callback.success("")
            return true
        }
    }

    private class PageLoadHandler : CefLoadHandlerAdapter() {
        override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
            // Every frame is traced, but only a main-frame load reaches the pane, with an empty
            // string when the frame has no URL.
            trace { "load end ${frame.url} $httpStatusCode main=${frame.isMain} known=${browsers[browser] != null}" }
            if (!frame.isMain) return
            browsers[browser]?.notifyQuery(frame.url ?: "")
        }

        // Reports main-frame load failures other than aborts.
        override fun onLoadError(
            browser: CefBrowser,
            frame: CefFrame,
            errorCode: CefLoadHandler.ErrorCode,
            errorText: String?,
            failedUrl: String?
        ) {
            // Subframe errors and aborted loads are dropped; the pane gets the error text, or the
            // code's name when there is none.
            if (!frame.isMain || errorCode == CefLoadHandler.ErrorCode.ERR_ABORTED) return
            browsers[browser]?.notifyError(errorText ?: errorCode.name)
        }
    }

    private class BrowseRequestHandler : CefRequestHandlerAdapter() {
        /**
         * Gate every navigation before it starts; browsers not in [browsers]
         * and requests without a URL are cancelled.
         */
        override fun onBeforeBrowse(
            browser: CefBrowser,
            frame: CefFrame,
            request: CefRequest,
            userGesture: Boolean,
            isRedirect: Boolean
        ): Boolean {
            // Returning true cancels the navigation and false lets it go ahead.
            val url = request.url ?: return true
            val pane = browsers[browser] ?: return true
            val decision = LinkPolicy.decideNavigation(
                url, frame.isMain, pane.hasLoadedUrl(url), userGesture, pane.hostId
            )
            trace { "browse $url gesture=$userGesture main=${frame.isMain}: $decision" }
            return when (decision) {
                LinkPolicy.NavigationDecision.allow -> false
                LinkPolicy.NavigationDecision.cancel -> true
                // A handOn decision stops the load in the engine and passes the URL to the pane's
                // notifyConsole.
                LinkPolicy.NavigationDecision.handOn -> {
                    pane.notifyConsole(url)
                    true
                }
            }
        }

        /**
         * Shuts the pane down when its page's process ends.
         */
        override fun onRenderProcessTerminated(
            browser: CefBrowser,
            status: CefRequestHandler.TerminationStatus,
            errorCode: Int,
            errorString: String?
        ) {
            trace { "page process ended: $status $errorCode $errorString" }
            // The pane gets the error string, or the termination status name when there is none.
            browsers[browser]?.shutdown(errorString ?: status.name)
        }

        /**
         * Every request, navigation or not, gets the same stateless filter.
         */
        override fun getResourceRequestHandler(
            browser: CefBrowser,
            frame: CefFrame,
            request: CefRequest,
            isNavigation: Boolean,
            isDownload: Boolean,
            requestInitiator: String?,
            disableDefaultHandling: BoolRef
        ): CefResourceRequestHandler = ResourceRequestFilter
    }

    private class BrowserLifeSpanHandler : CefLifeSpanHandlerAdapter() {
        /**
         * Popups are always declined; within the policy's range the target is
         * handed to the pane instead.
         */
        override fun onBeforePopup(
            browser: CefBrowser,
            frame: CefFrame,
            targetUrl: String?,
            targetFrameName: String?
        ): Boolean {
            // A popup from an unregistered browser is declined without telling anyone.
            val pane = browsers[browser] ?: return true
            if (targetUrl != null && LinkPolicy.isInRange(pane.idleMillis)) {
                pane.notifyConsole(targetUrl)
            }
            return true
        }

        override fun onAfterCreated(browser: CefBrowser) {
            // The first browser created in any pane deletes the marker; later ones find it already
            // null.
            startingMarker?.delete()
            startingMarker = null
        }
    }

    private class ContextMenuBlocker : CefContextMenuHandlerAdapter() {
        override fun onBeforeContextMenu(
            browser: CefBrowser,
            frame: CefFrame,
            params: CefContextMenuParams,
            model: CefMenuModel
        ) {
            // An emptied menu model means no context menu is shown.
            model.clear()
        }
    }

    private class JSDialogSuppressor : CefJSDialogHandlerAdapter() {
        // Suppresses every JavaScript dialog.
        override fun onJSDialog(
            browser: CefBrowser,
            originUrl: String?,
            dialogType: CefJSDialogHandler.JSDialogType,
            messageText: String?,
            defaultPromptText: String?,
            callback: CefJSDialogCallback,
            suppressMessage: BoolRef
        ): Boolean {
            // Setting suppressMessage and returning false means no dialog is shown and the
            // callback is not kept for later.
            suppressMessage.set(true)
            return false
        }
    }
}
