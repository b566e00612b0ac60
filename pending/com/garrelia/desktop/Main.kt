package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.application
import com.garrelia.core.readers.DeviceUnlockVerifier
import com.garrelia.core.readers.IntegrityChecker
import com.sun.jna.Native
import kotlinx.coroutines.delay
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

internal val appStateLocal = compositionLocalOf { defaultState() }
internal val actionDispatcherLocal = compositionLocalOf { defaultNavigator() }

private val baseDensity = staticCompositionLocalOf { defaultDensity() }

/** The entry point: self-tests, the single-instance hand-off, then the application. */
fun main(args: Array<String>) {
    AccessBridgeDetector.applyAccessBridgeProperty()
    IntegrityChecker.verify()
    DeviceUnlockVerifier.offlineAllowed = true
    if (args.firstOrNull() == "--voice-selftest") {
        exitProcess(VoiceSelfTest.run(args.drop(1)))
    }
    NativeLoader.versions().loadEarly()
    if (args.firstOrNull()?.startsWith("--self-check") == true) {
        exitProcess(
            DesktopSelfCheck.runSelfCheck(
                requireSignature = args.first() != "--self-check",
                // `--self-check=screens <dir> <files...>`: the second argument is a directory.
                screensDir = if (args.first() == "--self-check=screens") File(args[1]) else null,
                etextFiles = args.drop(2).map(::File),
            ),
        )
    }

    val files = args.filter { !it.startsWith("--") }
    val lock = SingleInstanceLock(AppDirectories.stateDir)
    // A false result ends this process with status 0 before any window opens.
    if (!lock.sendOrListen(files, ::importLater)) {
        exitProcess(0)
    }
    AppIcons.configureDesktop()
    runApplication(files)
}

private fun runApplication(files: List<String>) {
    application {
        appContent(files, this)
    }
}

/** Whether the desktop is currently dark, read at composition time. */
@Composable
internal fun appLooksDark(): Boolean =
    runCatching { currentSystemTheme == SystemTheme.DARK }.getOrDefault(false)


/**
 * Install this window's own title bar once the window is showing; on any
 * failure undo it and report the reason through [state].
 */
@Composable
private fun TitleBarHookEffect(
    window: ComposeWindow,
    bar: TitleBarModel,
    state: LibraryController,
    holder: MutableState<WindowChrome?>,
) {
    DisposableEffect(window) {
        registerWindowEffect(holder, bar, this)
    }

    /** Whether Java's top frame inset, scaled by the chrome's factor, agrees with the inset it wants. */
    fun insetsMatch(window: ComposeWindow, chrome: WindowChrome): Boolean =
        DesktopChecks.isAdjacent(
            Math.rint(window.insets.top * chrome.scaleFactor()).toInt(),
            chrome.wantedTopInset(),
        )

    LaunchedEffect(window) {
        // A non-null reason stops here, before anything is installed.
        DesktopChecks
            .unsupportedReason(
                osName = System.getProperty("os.name") ?: "",
                osVersion = System.getProperty("os.version") ?: "",
                pointerSize = Native.POINTER_SIZE,
                amd64 = true,
                systemTitleBar = AppDirectories.isWindows() && WindowChrome.queryFlag(),
            )
            ?.let {
                TitleBarLog.log("Windows' own title bar: $it")
                state.setCurrentBookId(it)
                return@LaunchedEffect
            }

        // Wait up to 10 s for the window to be shown.
        var waited = 0
        // Polls every 50 ms and stops at 10,000 ms (at most 200 checks), or earlier once the
        // window is displayable and showing.
        while (!(window.isDisplayable && window.isShowing) && waited < 10_000) {
            delay(50)
            waited += 50
        }
        val chrome = WindowChrome(window, bar)
        // A timeout is reported as "not shown" ahead of any failure the chrome recorded.
        val failure = if (!window.isShowing) "the window was not shown" else chrome.failure
        failure?.let {
            TitleBarLog.log("Windows' own title bar: $it")
            state.setCurrentBookId(it)
            return@LaunchedEffect
        }
        holder.value = chrome
        // Changes to the bar refresh the chrome later, on the Swing event thread.
        bar.setOnChange { SwingUtilities.invokeLater(chrome::pruneAndRefresh) }
        bar.setVisible(true)

        // Give Java's insets time to follow; if they have not, nudge the size
        // of a window that is not maximized by one pixel and wait again.
        delay(500)
        // Only a window that is not maximized gets the one-pixel nudge; a maximized one is just
        // checked again below. The size goes up by one and straight back, so it ends where it
        // started.
        if (!insetsMatch(window, chrome) && (window.extendedState and Frame.MAXIMIZED_BOTH) == 0) {
            TitleBarLog.log("Java's insets (top ${window.insets.top}) not yet as made: the window's size nudged")
            val size = window.size
            window.setSize(size.width, size.height + 1)
            window.setSize(size.width, size.height)
            delay(400)
        }
        // Read before uninstalling, so the report gives the mismatch as it stood.
        val insets = window.insets.top
        val expected = chrome.wantedTopInset()
        // Still off after the nudge: undo the install fully, so the holder, the bar and the chrome
        // agree again.
        if (!insetsMatch(window, chrome)) {
            chrome.uninstall()
            holder.value = null
            bar.setVisible(false)
            val reason = "Java's frame insets did not follow (top $insets, $expected px wanted)"
            TitleBarLog.log("Windows' own title bar: $reason")
            state.setCurrentBookId(reason)
        }
    }
}
