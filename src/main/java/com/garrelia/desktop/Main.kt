/*
 * Starts the desktop app and builds its main window. main runs the startup checks and the
 * self-test modes, then hands file arguments to a copy that is already running or keeps them for
 * this one, and finally opens a Compose application. In that application appContent creates the
 * single AppState and NavigationState, and buildWindowContent connects the window to its title
 * bar, fullscreen, focus, media controls and exit path. renderMainLayout provides LocalAppState
 * and LocalActions around AppTheme and AppRoot, which draws either the reader session or a sidebar
 * with the screen that NavigationState selects through SectionScreen and PageScreen. Files handed
 * over by later starts travel from importLater through SearchHistory.entries to an effect keyed on
 * that list's size, and a small always-on-top player window and a draggable bar modifier complete
 * the window.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.QueueMusic
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CollectionsBookmark
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.DownloadForOffline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material.icons.outlined.StarHalf
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind2
import java.awt.ComponentOrientation
import java.util.Locale
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.readers.DeviceUnlockVerifier
import com.garrelia.core.readers.IntegrityChecker
import com.garrelia.core.search.SearchScopeOptions
import com.garrelia.core.storage.StorageLibrary
import com.garrelia.core.store.BrowseSection
import com.garrelia.core.support.LockedFeature
import com.sun.jna.Native
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities
import kotlin.math.min
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

/**
 * The one app state of the window. Reading it without a provider calls defaultState(), which
 * throws, so every caller must sit under a provider of AppState.
 */
val LocalAppState: ProvidableCompositionLocal<AppState> = compositionLocalOf { defaultState() }

/**
 * The navigator every screen uses to read and change the current section and the page stack. Like
 * LocalAppState it has no usable default: reading it with no provider calls defaultNavigator(),
 * which throws. renderMainLayout provides it around AppRoot.
 */
val LocalActions: ProvidableCompositionLocal<NavigationState> = compositionLocalOf { defaultNavigator() }

/** The entry point: self-tests, the single-instance hand-off, then the application. */
fun main(args: Array<String>) {
    // Runs first, before the integrity check, the self-tests and any window, so the property it
    // applies is set before all of them.
    AccessBridgeDetector.applyAccessBridgeProperty()
    IntegrityChecker.verify()
    // Set before the mode branches, so the self-test and self-check runs below see offline use
    // allowed, just as the normal app does.
    DeviceUnlockVerifier.offlineAllowed = true
    // The voice self-test is checked before native libraries are loaded early. It exits with the
    // runner's own status, and the arguments after the flag go to the runner.
    if (args.firstOrNull() == "--voice-selftest") {
        exitProcess(VoiceSelfTestRunner.run(args.drop(1)))
    }
    NativeLoader.instance.loadEarly()
    // Any first argument that starts with --self-check runs the desktop self-check and exits with
    // its result. Plain --self-check gives full = false, and every --self-check=... variant gives
    // the full run.
    if (args.firstOrNull()?.startsWith("--self-check") == true) {
        // `--self-check=screens` without its folder is a usage error, exit 2.
        if (args.first() == "--self-check=screens" && args.size < 2) {
            println("usage: java -jar GarreLia.jar --self-check=screens <folder> [files...]")
            exitProcess(2)
        }
        // Example: `--self-check=screens out a.epub b.epub` gives full = true, screenDir = out and
        // importFiles = [a.epub, b.epub]. The import files are always taken from the third
        // argument on.
        exitProcess(
            DesktopSelfCheck.runSelfCheck(
                full = args.first() != "--self-check",
                // `--self-check=screens <dir> <files...>`: the second argument is a directory.
                screenDir = if (args.first() == "--self-check=screens") File(args[1]) else null,
                importFiles = args.drop(2).map(::File),
            ),
        )
    }

    // Paths go over absolute: the running copy would read them against its own folder.
    val files = OpenIntentParser.parseOpenArgs(args.toList()).let { opened -> opened.files.map { it.path } + opened.links }
    // The guard is kept in the state directory. When another copy already runs, sendOrListen hands
    // it this start's files and returns false, so this process exits with 0 and opens no window.
    // Otherwise this copy keeps listening, and the lists of later starts arrive through
    // importLater.
    val lock = SingleInstanceGuard(AppDirectories.stateDir)
    if (!lock.sendOrListen(files, ::importLater)) {
        exitProcess(0)
    }
    // Reached only by the copy that holds the lock. The desktop icon is configured before the
    // application builds its first window.
    AppIcons.configureDesktop()
    runApplication(files)
}

private fun runApplication(files: List<String>) {
    // application blocks the calling thread until the application exits, so main does not return
    // while windows are open.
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
    holder: MutableState<NativeTitleBar?>,
) {
    // Keyed on the window. The disposer built from holder and bar runs when the window leaves
    // composition or changes, and also when customTitleBar turns false and this effect is dropped.
    DisposableEffect(window) {
        registerWindowEffect(holder, bar)
    }

    /** Whether Java's top frame inset, scaled by the chrome's factor, agrees with the inset it wants. */
    fun insetsMatch(window: ComposeWindow, chrome: NativeTitleBar): Boolean =
        TitleBarPlatform.isAdjacent(
            Math.rint(window.insets.top * chrome.getScale()).toInt(),
            chrome.getFrameInset(),
        )

    // Runs once per window on a coroutine. Every failure stops the attempt and is stored in
    // titleBarFailure. appContent then computes customTitleBar as false, so the next composition
    // drops this effect and shows the ordinary menu bar.
    LaunchedEffect(window) {
        // unsupportedReason returns null when the own title bar may be tried, and otherwise a
        // reason. A missing os.name or os.version is passed as empty text. The pointer size and
        // the user's menusInTitleBar setting are passed too, and on Windows the result of
        // NativeTitleBar.queryFlag() is also passed.
        TitleBarPlatform
            .unsupportedReason(
                os = System.getProperty("os.name") ?: "",
                version = System.getProperty("os.version") ?: "",
                arch = Native.POINTER_SIZE,
                userEnabled = state.menusInTitleBar,
                a11yActive = AppDirectories.isWindows && NativeTitleBar.queryFlag(),
            )
            ?.let {
                TitleBarLog.log("Windows' own title bar: $it")
                state.titleBarFailure = it
                return@LaunchedEffect
            }

        // Wait up to 10 s for the window to be shown.
        var waited = 0
        // Polls every 50 ms, so at most 200 checks fit into the 10 s. A window that shows earlier
        // ends the wait at once. A timeout does not throw; it is reported as a failure just below.
        while (!(window.isDisplayable && window.isShowing) && waited < 10_000) {
            delay(50)
            waited += 50
        }
        // install returns null on success or a reason text on failure. It is not called at all
        // when the window never showed, although the NativeTitleBar has already been constructed
        // by then.
        val chrome = NativeTitleBar(window, bar)
        val failure = if (!window.isShowing) "the window was not shown" else chrome.install()
        failure?.let {
            TitleBarLog.log("Windows' own title bar: $it")
            state.titleBarFailure = it
            return@LaunchedEffect
        }
        // Published only after a successful install, so the holder never carries a chrome whose
        // install failed. WindowActions and the dark-flag effect in renderMainLayout read it from
        // here.
        holder.value = chrome
        // pruneAndRefresh is always queued on the AWT event thread through invokeLater, whatever
        // thread the setOnChange callback runs on.
        bar.setOnChange { SwingUtilities.invokeLater(chrome::pruneAndRefresh) }
        // Making the model visible lets renderMainLayout draw the title bar row. Until this line
        // the row stays hidden even while customTitleBar is true.
        bar.isVisible = true

        // Give Java's insets time to follow; if they have not, nudge the size
        // of a window that is not maximized by one pixel and wait again.
        delay(500)
        // insetsMatch scales Java's top inset by the chrome's factor and rounds it. A 31 px inset
        // at scale 1.25 gives rint(38.75) = 39, which isAdjacent then compares with
        // getFrameInset(). The bit test skips the nudge for a maximized window, whose
        // extendedState carries MAXIMIZED_BOTH.
        if (!insetsMatch(window, chrome) && (window.extendedState and Frame.MAXIMIZED_BOTH) == 0) {
            TitleBarLog.log("Java's insets (top ${window.insets.top}) not yet as made: the window's size nudged")
            // Growing the window by one pixel and then setting the same size again leaves it as it
            // was while making the frame lay out again. The 400 ms wait lets the insets settle
            // before the final check.
            val size = window.size
            window.setSize(size.width, size.height + 1)
            window.setSize(size.width, size.height)
            delay(400)
        }
        // Both values are read before the check only so the failure message shows what was seen.
        val insets = window.insets.top
        val expected = chrome.getFrameInset()
        // Still mismatched: the steps taken after install are undone, so the holder, the bar and
        // titleBarFailure agree again. titleBarFailure then makes appContent fall back to the menu
        // bar.
        if (!insetsMatch(window, chrome)) {
            chrome.uninstall()
            holder.value = null
            bar.isVisible = false
            val reason = "Java's frame insets did not follow (top $insets, $expected px wanted)"
            TitleBarLog.log("Windows' own title bar: $reason")
            state.titleBarFailure = reason
        }
    }
}

// Holds the density from before the UI scale was applied; null outside an AppTheme.
private val LocalUiScale = staticCompositionLocalOf<Density?> { defaultDensity() }

/**
 * Wraps content in the app's color scheme, typography and scaled density. A given darkLook
 * overrides the system theme. With no state the UI scale is 1 and the Material default typography
 * is used.
 */
@Composable
internal fun AppTheme(state: LibraryController? = null, darkLook: Boolean? = null, content: @Composable () -> Unit) {
    val dark = darkLook ?: appLooksDark()
    // One fixed primary color, the same for both the dark and the light scheme.
    val brand = Color(0xFF0A84FF)
    // Make the user's font choice the app's typeface too.
    val uiFont = state?.let { s ->
        s.font?.let { s.uiFontFamily }
    }
    // A family is used only while state.font is set. That family replaces the font family of all
    // fifteen Material text styles, and sizes, weights and spacing stay as Typography() defines
    // them.
    val baseTypography = Typography()
    val uiTypography = if (uiFont == null) baseTypography else baseTypography.copy(
        displayLarge = baseTypography.displayLarge.copy(fontFamily = uiFont),
        displayMedium = baseTypography.displayMedium.copy(fontFamily = uiFont),
        displaySmall = baseTypography.displaySmall.copy(fontFamily = uiFont),
        headlineLarge = baseTypography.headlineLarge.copy(fontFamily = uiFont),
        headlineMedium = baseTypography.headlineMedium.copy(fontFamily = uiFont),
        headlineSmall = baseTypography.headlineSmall.copy(fontFamily = uiFont),
        titleLarge = baseTypography.titleLarge.copy(fontFamily = uiFont),
        titleMedium = baseTypography.titleMedium.copy(fontFamily = uiFont),
        titleSmall = baseTypography.titleSmall.copy(fontFamily = uiFont),
        bodyLarge = baseTypography.bodyLarge.copy(fontFamily = uiFont),
        bodyMedium = baseTypography.bodyMedium.copy(fontFamily = uiFont),
        bodySmall = baseTypography.bodySmall.copy(fontFamily = uiFont),
        labelLarge = baseTypography.labelLarge.copy(fontFamily = uiFont),
        labelMedium = baseTypography.labelMedium.copy(fontFamily = uiFont),
        labelSmall = baseTypography.labelSmall.copy(fontFamily = uiFont),
    )
    // Scale the density by the user's UI scale, keeping fontScale. LocalUiScale keeps the outermost
    // unscaled density so ReaderUnzoomed can restore it.
    val base = LocalDensity.current
    // Example: a base density of 2.0 with uiScale 1.25 gives 2.5 for this subtree, while fontScale
    // stays as it was. Text therefore grows by the same 1.25 through density alone.
    val uiScale = state?.uiScale ?: 1f
    // Inside another AppTheme a stored density is already present and is kept. LocalUiScale
    // therefore holds the density from outside the outermost AppTheme, never a scaled one.
    val baseScale = LocalUiScale.current ?: base
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * uiScale, base.fontScale),
        LocalUiScale provides baseScale,
    ) {
        MaterialTheme(
            colorScheme = if (dark) darkColorScheme(primary = brand) else lightColorScheme(primary = brand),
            typography = uiTypography,
        ) {
            // The Surface fills the available space and paints the scheme's background behind the
            // content.
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                content()
            }
        }
    }
}

// Render `content` at the unscaled density stored in LocalUiScale, undoing the UI scale. Without a
// stored density the content is rendered as is.
@Composable
internal fun ReaderUnzoomed(content: @Composable () -> Unit) {
    // Null outside any AppTheme, because defaultDensity() supplies the default of LocalUiScale.
    val baseScale = LocalUiScale.current
    if (baseScale == null) {
        content()
    } else {
        // The stored Density replaces the scaled one whole, including that density's own
        // fontScale.
        CompositionLocalProvider(LocalDensity provides baseScale) {
            content()
        }
    }
}

@Composable
private fun AppDialogs() {
    // Each dialog below shows only while its state field is non-null, so several can be composed
    // at once, in the order they are called here.
    val state = LocalAppState.current
    state.deferredTask?.let { SoundArchiveDialog(it) }
    state.readingState?.let { PictureQuestionsDialog(it) }
    importOverlays()
    state.deferredReader?.let { NotesImportDialog(it) }
    state.themeArrival?.let { ThemeArrivalDialog(it) }
    // The message dialog shows errorText as its body and errorDetail as its title. Dismissing it
    // and pressing OK both clear the two fields, through clearMessage and resetDialogFields.
    state.errorText?.let { text ->
        val clear = remember(state) { { clearMessage(state) } }
        // The remembered lambdas are rebuilt only when state changes, so the dialog gets the same
        // callback object across recompositions.
        AlertDialog(onDismissRequest = clear, confirmButton = { dismissButton(state) }, title = { dialogTitle(state) }, text = { dialogText(text) })
    }
    // Confirming clears lockedFeature and opens the support section. Cancelling or dismissing only
    // clears it.
    state.lockedFeature?.let { error ->
        val navigator = LocalActions.current
        val clear = remember(state) { { clearError(state) } }
        AlertDialog(
            onDismissRequest = clear,
            confirmButton = { confirmButton(state, navigator) },
            dismissButton = { cancelButton(state) },
            title = MainComposables.supportGarreLiaLambda,
            text = { errorDialog(error) },
        )
    }
    // These two are composed on every call, with no state check at this level.
    ReadAloudProblemAlert()
    DeviceBookPresentations()
}

/**
 * Handed to TitleBarModel as its source of menu rows and built from the current state each time it
 * is called.
 */
private fun menuItems(appState: AppState, fullscreen: FullscreenController) = run {
    val hasReader = appState.currentItem != null
    // The two-pane flag only applies while a reader is open.
    val twoPanes = hasReader && (appState.currentScreen?.books?.size ?: 0) == 2
    ShortcutMenus.buildMenus(hasReader, twoPanes, fullscreen.fullscreen)
}

private fun onMenuAction(
    appState: AppState,
    navigation: NavigationState,
    fullscreen: FullscreenController,
    action: ShortcutMenus.MenuRow,
) {
    // Handed to TitleBarModel as its action callback. Every chosen row is passed on to
    // ShortcutMenus.runMenuRow with the same navigation and fullscreen objects.
    ShortcutMenus.runMenuRow(appState, navigation, fullscreen, action)
}

/**
 * Handles the window's close request. The isExiting check makes repeated close requests do the
 * work only once.
 */
private fun requestExit(appState: AppState) {
    if (!appState.isExiting()) {
        appState.prepareExit()
        // Every task is asked to stop before the exiting flag flips. setExiting(true) makes
        // buildWindowContent swap the UI for the shutdown effect.
        appState.tasks.items.value.forEach { it.stopRequested = true }
        appState.setExiting(true)
    }
}

@Composable
private fun buildWindowContent(
    customTitleBar: Boolean,
    appState: AppState,
    navigation: NavigationState,
    fullscreen: FullscreenController,
    titleBarModel: ShortcutHost,
    chrome: MutableState<NativeTitleBar?>,
    items: List<String>,
    applicationScope: ApplicationScope,
    exitMode: ShutdownCoordinator.ExitMode,
    windowState: WindowState,
    frameScope: FrameWindowScope,
) {
    // Only one of the two title mechanisms is composed: the native hook while customTitleBar is
    // true, and Compose's AppMenuBar on the frame otherwise.
    if (customTitleBar) {
        TitleBarHookEffect(frameScope.window, titleBarModel, appState, chrome)
    } else {
        frameScope.AppMenuBar(appState, navigation, fullscreen)
    }

    val window = frameScope.window
    // Ties the fullscreen controller to this window for as long as the window stays in
    // composition.
    DisposableEffect(window) {
        registerWindowEffect(fullscreen, window, this)
    }

    // Keyed on Unit, so each of these effects runs once for the window's lifetime.
    // WindowSetupLambda receives the file list from the command line.
    LaunchedEffect(Unit) { AttachWindowLambda(frameScope).runAction(this) }

    LaunchedEffect(Unit) { WindowSetupLambda(frameScope, items, appState, navigation).runAction(this) }

    // With the window up, places and notes are brought in step when "When the App Opens" is on.
    LaunchedEffect(Unit) { appState.syncController.open() }
    LaunchedEffect(Unit) { appState.readerState.start() }
    // The assistant's polling starts again each time isSignedIn changes, cancelling the previous
    // run of the effect.
    LaunchedEffect(appState.navigationState.isSignedIn) { appState.assistant.startPolling() }

    // setHandler runs on every recomposition, but always with the lambda remembered for this
    // window. A request through it restores and raises the window on the AWT event thread.
    val playback = appState.windowActivator()
    remember(window) {
        { focusWindowLater(window) }
    }.let { playback.setHandler(it) }

    // importBooks adds one entry for each later start, so every new start raises this number by
    // one.
    val dialogCount = SearchHistory.entries.size

    // Restarts whenever the number of file lists handed over by later starts changes, so each
    // new list is opened.
    LaunchedEffect(dialogCount) { FocusPendingWindowsLambda(window, appState, navigation).runAction(this) }

    // The desktop media-control server exists only on Linux. Other systems skip the whole branch.
    if (AppDirectories.isLinux) {
        // Created once while this branch stays in composition. The desktop's media controls reach
        // the player through it; leaving the composition closes it.
        val controller = remember {
            MprisServer(
                PlaybackControls(appState) { bringWindowToFrontLater(window) },
            )
        }
        // Keyed on the remembered controller, so the collection runs for the server's lifetime and
        // is cancelled together with it.
        LaunchedEffect(controller) {
            SnapshotCollectLambda(controller, appState).runAction(this)
        }
        DisposableEffect(controller) {
            observeLifecycle(controller, this)
        }
    }

    // After requestExit the normal UI leaves composition and only the shutdown effect runs. It
    // receives the exit mode and the application scope it needs to end the app.
    if (appState.isExiting()) {
        LaunchedEffect(Unit) { MainWindowLambda(exitMode, appState, window, applicationScope).runAction(this) }
    } else {
        // Read from the window info, so this composable recomposes when the focus changes.
        val windowInfo = LocalWindowInfo.current
        val windowFocused = windowInfo.isWindowFocused
        LaunchedEffect(windowFocused) {
            // A window that loses the focus closes its open menu.
            if (!windowFocused) titleBarModel.handler.dismiss()
        }
        // language() may be null, meaning the system's language. isRightToLeft then returns false
        // and the layout runs left to right.
        val path = appState.language()
        // Rebuild the content when the language changes so the layout direction follows it.
        key(path) {
            // Example: "ar" gives Rtl, while "en" or null gives Ltr.
            val direction = if (isRightToLeft(path)) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            }
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
                renderMainLayout(
                    customTitleBar,
                    titleBarModel,
                    fullscreen,
                    chrome,
                    appState,
                    windowFocused,
                    windowState,
                    navigation,
                )
            }
        }
    }
}

/** Whether [language] is written right to left, as Arabic and Hebrew are; false for the system's. */
private fun isRightToLeft(language: String?): Boolean =
    language != null && !ComponentOrientation.getOrientation(Locale.forLanguageTag(language)).isLeftToRight

/**
 * Gives the fullscreen controller an adapter around this window. dispose sets the listener back to
 * null, so the controller no longer refers to a window that has left composition.
 */
private fun registerWindowEffect(fullscreen: FullscreenController, window: ComposeWindow, scope: DisposableEffectScope): DisposableEffectResult {
    fullscreen.setListener(ComposeWindowAdapter(window))
    return object : DisposableEffectResult {
        override fun dispose() {
            fullscreen.setListener(null)
        }
    }
}

/**
 * Swing window calls are queued on the AWT event thread with invokeLater, whatever thread the
 * caller is on.
 */
private fun focusWindowLater(window: ComposeWindow) {
    SwingUtilities.invokeLater {
        restoreAndFocusWindow(window)
    }
}

// Restores a minimized window before bringing it to the front.
private fun restoreAndFocusWindow(window: ComposeWindow) {
    // Only the ICONIFIED bit is cleared and the other bits stay. A window minimized while
    // maximized has state 7 (ICONIFIED 1 plus MAXIMIZED_BOTH 6) and comes back as 6, still
    // maximized.
    if (window.extendedState and Frame.ICONIFIED != 0) {
        window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
    }
    // The window is raised and focused only after the restore above.
    window.toFront()
    window.requestFocus()
}

/**
 * Used by the media controls' callback. Unlike focusWindowLater, it neither restores a minimized
 * window nor requests the focus.
 */
private fun bringWindowToFrontLater(window: ComposeWindow) {
    SwingUtilities.invokeLater { bringWindowToFront(window) }
}

private fun bringWindowToFront(window: ComposeWindow) {
    window.toFront()
}

/**
 * The disposer closes the media server when the Linux branch leaves composition.
 */
private fun observeLifecycle(scanTask: MprisServer, scope: DisposableEffectScope): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            scanTask.close()
        }
    }
}

/** The main window: a sidebar plus the current screen, or an open reader session. */
@Composable
fun AppRoot() {
    val appState = LocalAppState.current
    val actions = LocalActions.current
    // A non-null session takes the early branch below, and the sidebar layout is skipped.
    val session = appState.readerSession

    // Pending imports open the imported files screen.
    LaunchedEffect(appState.pendingImportCount) {
        // Keyed on the count. Only a change to a positive count switches to the imported files
        // section, and a drop to zero does nothing.
        if (appState.pendingImportCount > 0) {
            actions.navigate(AppAction.ImportedFiles)
        }
    }

    // A full-text search result switches to a search screen unless one is already shown.
    val searchResults = appState.fullTextSearch.textResults.collectAsState().value
    // Runs for each new results value. Null means there is no search, so nothing happens. From any
    // non-search section the app switches to full-text search. On one of the three search screens
    // with pages pushed above it, navigate is called with the current section again.
    LaunchedEffect(searchResults) {
        if (searchResults == null) {
            return@LaunchedEffect
        }
        if (actions.current != AppAction.Search && actions.current != AppAction.AdvancedSearch &&
            actions.current != AppAction.FullTextSearch
        ) {
            actions.navigate(AppAction.FullTextSearch)
        } else if (actions.stack.isNotEmpty()) {
            actions.navigate(actions.current)
        }
    }
    // The index update runs once, when AppRoot first composes.
    LaunchedEffect(Unit) {
        appState.fullTextSearch.updateIndex()
    }
    // The server libraries are synced once at the start, so their books are listed and searched.
    LaunchedEffect(Unit) { SyncAllLibrariesCoroutine(appState).runSuspendBody() }
    // A book requested from elsewhere is pushed as a details page and the request is cleared, so
    // one value never pushes twice. The rerun caused by the cleared null finds nothing to do.
    LaunchedEffect(appState.bookToOpen) {
        appState.bookToOpen?.let { book ->
            actions.push(DesktopScreen.Book(book))
            appState.bookToOpen = null
        }
    }
    // A pending club link first opens Friends and then pushes its route when it has one, so the
    // route sits above the Friends section. The link is then cleared.
    LaunchedEffect(appState.clubLinks.pending) {
        appState.clubLinks.pending?.let { link ->
            actions.navigate(AppAction.Friends)
            link.route?.let { route ->
                actions.push(route)
            }
            appState.clubLinks.pending = null
        }
    }

    // An open reader session takes over the whole window.
    if (session != null) {
        // The fullscreen controller from LocalFullScreen. Its fullscreen and isImmersive flags
        // decide which overlays stay.
        val theme = LocalFullScreen.current
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f)) {
                // Keyed on the session, so a new session gets a fresh reader composition instead
                // of the previous session's remembered state.
                key(session) {
                    ReaderSurface {
                        SessionScreen(session)
                    }
                }
                if (!theme.fullscreen) {
                    // Shown only outside fullscreen, at the top end corner.
                    BackgroundTaskIndicator(Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 12.dp))
                }
            }
            if (!theme.isImmersive) {
                // Receives the id of the session's first book, or null when the session has no
                // book. Immersive mode hides the bar.
                StatusBar(session.books.firstOrNull()?.book?.id)
            }
        }
        // The session branch returns right after the dialogs. The sidebar, the player bars and the
        // sync and club dialogs further down are therefore not composed while reading.
        AppDialogs()
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Sidebar navigation.
            Column(
                modifier = Modifier
                    .width(280.dp)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                    .verticalScroll(rememberScrollState())
                    .padding(10.dp),
            ) {
                // Exactly one LoadingBadge is drawn: before the title while showSyncNote is set,
                // and after it otherwise.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (appState.showSyncNote) {
                        LoadingBadge()
                    }
                    Text(
                        text = Localizer.localize("Calibre Reader"),
                        modifier = Modifier.weight(1f).padding(12.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (!appState.showSyncNote) {
                        LoadingBadge()
                    }
                }

                SidebarRow(
                    title = Localizer.localize("Home"),
                    icon = Icons.Outlined.Home,
                    selected = actions.current == AppAction.Home,
                    onClick = { actions.navigate(AppAction.Home) },
                )
                // The let on libraryRevision reads that property and ignores its value; the count
                // comes from the block. Every library-derived count below uses the same pattern.
                SidebarRow(
                    title = Localizer.localize("All Books"),
                    icon = Icons.AutoMirrored.Outlined.LibraryBooks,
                    selected = actions.current == AppAction.AllBooks,
                    count = appState.libraryRevision.let { appState.allBooks.size },
                    onClick = { actions.navigate(AppAction.AllBooks) },
                )
                // Read lists, playlists and vocabulary each have a hidden flag that removes their
                // row entirely.
                if (!appState.readListsHidden) {
                    SidebarRow(
                        title = Localizer.localize("Read Lists"),
                        icon = Icons.AutoMirrored.Outlined.FormatListBulleted,
                        selected = actions.current == AppAction.ReadLists,
                        count = appState.readListStore.getLists().size,
                        onClick = { actions.navigate(AppAction.ReadLists) },
                    )
                }
                // The media sections appear in a fixed order. A kind is skipped when mediaFilters
                // contains it or when it has no items, so an empty kind never gets a row.
                for ((title, kind, icon) in listOf(
                    Triple(Localizer.localize("Audiobooks"), MediaKind2.audiobook, Icons.Outlined.Headphones),
                    Triple(Localizer.localize("Albums"), MediaKind2.album, Icons.Outlined.Album),
                    Triple(Localizer.localize("TV Shows"), MediaKind2.series, Icons.Outlined.Tv),
                    Triple(Localizer.localize("Movies"), MediaKind2.movie, Icons.Outlined.Movie),
                )) {
                    if (appState.mediaFilters.contains(kind)) {
                        continue
                    }
                    val items = appState.mediaItems(kind)
                    if (items.isNotEmpty()) {
                        SidebarRow(
                            title = title,
                            icon = icon,
                            selected = actions.current == AppAction.Media(kind),
                            count = items.size,
                            onClick = { actions.navigate(AppAction.Media(kind)) },
                        )
                    }
                }
                val playlistCount = appState.playlistsState.playlists.size
                // Playlists are listed unless hidden, and only when at least one playlist exists
                // or some book has media or is an audiobook. With no playlists the row shows no
                // count, because sidebarBadge draws nothing for zero.
                if (!appState.playlistsHidden && (playlistCount > 0 || appState.libraryRevision.let {
                        appState.bookList.any { it.media != null || it.isAudiobook }
                    })
                ) {
                    SidebarRow(
                        title = Localizer.localize("Playlists"),
                        icon = Icons.AutoMirrored.Outlined.QueueMusic,
                        selected = actions.current == AppAction.Playlists,
                        count = playlistCount,
                        onClick = { actions.navigate(AppAction.Playlists) },
                    )
                }
                if (!appState.vocabularyHidden) {
                    SidebarRow(
                        title = Localizer.localize("Vocabulary"),
                        icon = Icons.Outlined.Translate,
                        selected = actions.current == AppAction.Vocabulary,
                        count = appState.vocabulary.words.size,
                        onClick = { actions.navigate(AppAction.Vocabulary) },
                    )
                }

                SidebarRow(
                    title = Localizer.localize("Shelves"),
                    icon = Icons.Outlined.Bookmarks,
                    selected = actions.current == AppAction.Shelves,
                    count = appState.shelves.size,
                    onClick = { actions.navigate(AppAction.Shelves) },
                )
                SidebarRow(
                    title = Localizer.localize("Search"),
                    icon = Icons.Outlined.Search,
                    selected = actions.current == AppAction.Search,
                    onClick = { actions.navigate(AppAction.Search) },
                )
                SidebarRow(
                    title = Localizer.localize("Advanced Search"),
                    icon = Icons.Outlined.ManageSearch,
                    selected = actions.current == AppAction.AdvancedSearch,
                    onClick = { actions.navigate(AppAction.AdvancedSearch) },
                )
                SidebarRow(
                    title = Localizer.localize("Full-Text Search"),
                    icon = Icons.Outlined.FindInPage,
                    selected = actions.current == AppAction.FullTextSearch,
                    onClick = { actions.navigate(AppAction.FullTextSearch) },
                )

                SidebarHeader(Localizer.localize("Libraries"))
                // The ids the limits keep open. An empty set means no limit, so no row is closed.
                // Otherwise every library whose id is missing is drawn closed, with a lock.
                val activeIds = appState.libraryRevision.let { selectedEntryIds(appState) }
                // Each source type gets its own row. The local library passes no closed flag, so
                // it is never shown as closed here.
                for (library in appState.libraryRevision.let { LibraryActions.listAllLibraries(appState) }) {
                    when (library) {
                        is LibrarySource.Account -> SidebarRow(
                            title = library.account.displayTitle,
                            icon = Icons.Outlined.Dns,
                            selected = actions.current == AppAction.Library(library.account.id),
                            count = appState.libraryRevision.let { appState.booksInLibrary(library.account.id).size },
                            closed = activeIds.isNotEmpty() && library.account.id !in activeIds,
                            onClick = { actions.navigate(AppAction.Library(library.account.id)) },
                        )
                        is LibrarySource.Storage -> {
                            // OPDS and cloud storage get their own icons, and every other storage
                            // kind is shown as a folder.
                            val icon = when (library.library.kind) {
                                StorageLibrary.StorageType.opds -> Icons.Outlined.Dns
                                StorageLibrary.StorageType.cloud -> Icons.Outlined.CloudDownload
                                else -> Icons.Outlined.FolderOpen
                            }
                            SidebarRow(
                                title = library.library.name,
                                icon = icon,
                                selected = actions.current == AppAction.StorageLibrary(library.library.id),
                                count = appState.libraryRevision.let { appState.booksInLibrary(library.library.id).size },
                                closed = activeIds.isNotEmpty() && library.library.id !in activeIds,
                                onClick = { actions.navigate(AppAction.StorageLibrary(library.library.id)) },
                            )
                        }
                        // The local count comes from LibraryActions.countBooksInLibrary with the
                        // "local:" key, where device libraries pass their localKey instead.
                        LibrarySource.Local -> SidebarRow(
                            title = Localizer.localize("Local Library"),
                            icon = Icons.Outlined.Storage,
                            selected = actions.current == AppAction.Local,
                            count = appState.libraryRevision.let { LibraryActions.countBooksInLibrary(appState, "local:") },
                            onClick = { actions.navigate(AppAction.Local) },
                        )
                        is LibrarySource.Device -> SidebarRow(
                            title = library.library.name,
                            icon = Icons.Outlined.CollectionsBookmark,
                            selected = actions.current == AppAction.DeviceLibrary(library.library.localKey),
                            count = appState.libraryRevision.let { LibraryActions.countBooksInLibrary(appState, library.library.localKey) },
                            closed = activeIds.isNotEmpty() && library.library.localKey !in activeIds,
                            onClick = { actions.navigate(AppAction.DeviceLibrary(library.library.localKey)) },
                        )
                    }
                }

                // The store library in use, read after storeRevision. When it is set, its browse
                // sections are listed below. When it is null, the current account's browse entries
                // are listed.
                val storeLibraryId = appState.storeRevision.let { LibraryActions.currentLibraryId(appState) }
                // Example: a store library with no accounts, storage libraries or device libraries
                // gives plain "Browse". With no store library and two accounts the header names
                // the current account, or is left empty when no account is current.
                val browseTitle: String = if (storeLibraryId != null) {
                    if (appState.accounts.isEmpty() && appState.storage.libraries.isEmpty() &&
                        appState.deviceLibraryStore.getLibraries().isEmpty()
                    ) {
                        Localizer.localize("Browse")
                    } else {
                        Localizer.localize("Browse %1\$@", LibraryActions.libraryNameById(appState, storeLibraryId))
                    }
                } else if (appState.accounts.size > 1) {
                    Localizer.localize("Browse %1\$@", appState.currentAccount?.displayTitle ?: "")
                } else {
                    Localizer.localize("Browse")
                }
                SidebarHeader(browseTitle)
                // Downloaded Books is listed only when there is at least one account or one device
                // library.
                if (appState.accounts.isNotEmpty() ||
                    appState.libraryRevision.let { appState.deviceLibraryStore.getLibraries().isNotEmpty() }
                ) {
                    // Kept until the library revision or the download keys change, so
                    // downloadedBooks is not counted again on every recomposition.
                    val downloadedCount = remember(appState.libraryRevision, appState.downloads.keys) {
                        appState.downloadedBooks.size
                    }
                    SidebarRow(
                        title = Localizer.localize("Downloaded Books"),
                        icon = Icons.Outlined.DownloadForOffline,
                        selected = actions.current == AppAction.Downloaded,
                        count = downloadedCount,
                        onClick = { actions.navigate(AppAction.Downloaded) },
                    )
                }
                // Recounted only when the library revision changes.
                val wantToReadCount = remember(appState.libraryRevision) {
                    appState.wantToReadBooks.size
                }
                // Collected as state, so the count follows the repository's list as it changes.
                val importedFiles = appState.libraryRepository.items.collectAsState().value
                SidebarRow(
                    title = Localizer.localize("Imported Files"),
                    icon = Icons.Outlined.Inbox,
                    selected = actions.current == AppAction.ImportedFiles,
                    count = importedFiles.size,
                    onClick = { actions.navigate(AppAction.ImportedFiles) },
                )
                SidebarRow(
                    title = Localizer.localize("Want to Read"),
                    icon = Icons.Outlined.BookmarkBorder,
                    selected = actions.current == AppAction.WantToRead,
                    count = wantToReadCount,
                    onClick = { actions.navigate(AppAction.WantToRead) },
                )
                SidebarRow(
                    title = Localizer.localize("Duplicate Books"),
                    icon = Icons.Outlined.FileCopy,
                    selected = actions.current == AppAction.Duplicates,
                    onClick = { actions.navigate(AppAction.Duplicates) },
                )
                // With a store library every BrowseSection gets a row, and each route carries that
                // library's id.
                if (storeLibraryId != null) {
                    for (section in BrowseSection.entries) {
                        SidebarRow(
                            title = section.title,
                            icon = sectionIcon(section),
                            selected = actions.current == AppAction.LibrarySection(storeLibraryId, section),
                            onClick = { actions.navigate(AppAction.LibrarySection(storeLibraryId, section)) },
                        )
                    }
                } else {
                    for (entry in appState.browseEntries) {
                        SidebarRow(
                            title = entry.title,
                            icon = entryIcon(entry),
                            selected = actions.current == AppAction.Browse(entry),
                            onClick = { actions.navigate(AppAction.Browse(entry)) },
                        )
                    }
                }

                SidebarHeader(Localizer.localize("People"))
                // The count is the sum of all unread counts. A total of zero shows no badge.
                SidebarRow(
                    title = Localizer.localize("Friends and Clubs"),
                    icon = Icons.Outlined.People,
                    selected = actions.current == AppAction.Friends,
                    count = appState.readersSession.unreadCounts.values.sum(),
                    onClick = { actions.navigate(AppAction.Friends) },
                )

                SidebarHeader(Localizer.localize("Tools"))
                SidebarRow(
                    title = Localizer.localize("Fonts"),
                    icon = Icons.Outlined.TextFields,
                    selected = actions.current == AppAction.Fonts,
                    onClick = { actions.navigate(AppAction.Fonts) },
                )
                SidebarRow(
                    title = Localizer.localize("Settings"),
                    icon = Icons.Outlined.Settings,
                    selected = actions.current == AppAction.Settings,
                    onClick = { actions.navigate(AppAction.Settings) },
                )
                // Two label lines let the longer title wrap instead of ending in an ellipsis.
                SidebarRow(
                    title = Localizer.localize("Support Calibre Reader"),
                    icon = Icons.Outlined.FavoriteBorder,
                    selected = actions.current == AppAction.Support,
                    lines = 2,
                    onClick = { actions.navigate(AppAction.Support) },
                )

                // The divider and the status text appear only while statusLine is not empty.
                if (appState.statusLine.isNotEmpty()) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
                    Text(
                        text = appState.statusLine,
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Main area: the current screen.
            Box(modifier = Modifier.fillMaxSize()) {
                // A pushed page covers the section. The top of the stack is drawn, and the section
                // only while the stack is empty.
                val route = actions.stack.lastOrNull()
                if (route != null) {
                    PageScreen(route)
                } else {
                    SectionScreen(actions.current)
                }
                // The floating bars stack upward from the bottom end corner, 10 dp apart.
                Column(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    BackgroundTaskIndicator()
                    MiniReaderBar()
                    FloatingReadAloudBar()
                    FoldedPlayer()
                }
                // Drawn after the floating column, so in this Box they lie above it.
                FullPlayer()
                FilmView()
            }
        }

        // Placed outside the Row, so the player bar and the status bar span the full width below
        // both the sidebar and the content.
        PlayerBar()
        StatusBar()
    }
    // The dialogs follow the layout. The sync and club error dialogs below exist only in this
    // branch.
    AppDialogs()

    // Settings clears the error and opens the settings section. Dismiss and dismissal only clear
    // it.
    appState.syncController.error?.let { message ->
        AlertDialog(
            onDismissRequest = { appState.syncController.error = null },
            confirmButton = {
                TextButton(onClick = {
                    appState.syncController.error = null
                    actions.navigate(AppAction.Settings)
                }) {
                    Text(Localizer.localize("Settings"))
                }
            },
            dismissButton = {
                TextButton(onClick = { appState.syncController.error = null }) {
                    Text(Localizer.localize("Dismiss"))
                }
            },
            title = { Text(Localizer.localize("Sync Error")) },
            text = { Text(message) },
        )
    }
    // A club error has only OK, which clears it.
    appState.readersSession.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { appState.readersSession.errorMessage = null },
            confirmButton = {
                TextButton(onClick = { appState.readersSession.errorMessage = null }) {
                    Text(Localizer.localize("OK"))
                }
            },
            title = { Text(Localizer.localize("Friends and Clubs")) },
            text = { Text(message) },
        )
    }
}

/**
 * Exhaustive over BrowseSection with no else branch, so adding a section fails to compile until it
 * gets an icon here.
 */
fun sectionIcon(section: BrowseSection): ImageVector =
    when (section) {
        BrowseSection.hot -> Icons.Outlined.Whatshot
        BrowseSection.topRated -> Icons.Outlined.StarOutline
        BrowseSection.recent -> Icons.Outlined.Schedule
        BrowseSection.random -> Icons.Outlined.Shuffle
        BrowseSection.read -> Icons.Outlined.CheckCircleOutline
        BrowseSection.unread -> Icons.Outlined.RadioButtonUnchecked
        BrowseSection.authors -> Icons.Outlined.People
        BrowseSection.publishers -> Icons.Outlined.Business
        BrowseSection.categories -> Icons.Outlined.Sell
        BrowseSection.series -> Icons.Outlined.Layers
        BrowseSection.ratings -> Icons.Outlined.StarHalf
        BrowseSection.formats -> Icons.Outlined.Description
        BrowseSection.languages -> Icons.Outlined.Language
    }

/**
 * Pick an outline icon for a browse entry by its last path segment, falling back to a
 * folder icon for any other segment.
 */
fun entryIcon(entry: BrowseEntry): ImageVector =
    when (entry.lastPathSegment) {
        "author" -> Icons.Outlined.People
        "series" -> Icons.Outlined.Layers
        "category" -> Icons.Outlined.Sell
        "publisher" -> Icons.Outlined.Business
        "ratings" -> Icons.Outlined.StarHalf
        "formats" -> Icons.Outlined.Description
        "language" -> Icons.Outlined.Language
        "hot" -> Icons.Outlined.Whatshot
        "rated" -> Icons.Outlined.StarOutline
        "new" -> Icons.Outlined.Schedule
        "discover" -> Icons.Outlined.Shuffle
        "readbooks" -> Icons.Outlined.CheckCircleOutline
        "unreadbooks" -> Icons.Outlined.RadioButtonUnchecked
        "shelfindex" -> Icons.Outlined.Bookmarks
        else -> Icons.Outlined.Folder
    }

@Composable
private fun SidebarHeader(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 14.dp, top = 16.dp, bottom = 4.dp),
    )
}

/**
 * A sidebar row built on the Material 3 navigation-drawer item, with a leading [icon]
 * and a trailing badge.
 *
 * [count] is the entry count for this row, or `null` when there is none. [lines] is how
 * many lines the label may wrap to. A [closed] row is drawn at half opacity.
 */
@Composable
private fun SidebarRow(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    count: Int? = null,
    lines: Int = 1,
    closed: Boolean = false,
    onClick: () -> Unit,
) {
    // then(Modifier) leaves open rows unchanged. On closed rows the alpha covers the icon, the
    // label and the badge alike.
    NavigationDrawerItem(
        label = { sidebarLabel(title, lines) },
        selected = selected,
        onClick = onClick,
        modifier =
            Modifier.fillMaxWidth()
                .padding(vertical = 1.dp)
                .then(if (closed) Modifier.alpha(0.5f) else Modifier),
        icon = { sidebarIcon(icon) },
        badge = { sidebarBadge(closed, count) },
    )
}

@Composable
fun SectionScreen(section: NavDestination) {
    val appState = LocalAppState.current
    // Keep the selected library in step with the shown section.
    LaunchedEffect(section) {
        // Runs each time the section changes. The local section selects the empty id, and a server
        // library selects its own id.
        when (section) {
            AppAction.Local -> appState.selectLibrary("")
            is AppAction.Library -> appState.selectLibrary(section.id)
            is AppAction.StorageLibrary -> {
                val id = section.id
                // Only ids with the "storage:" prefix become the selected library; any other
                // StorageLibrary id clears the selection with null.
                appState.selectLibrary(if (id.startsWith("storage:")) id else null)
            }
            else -> Unit
        }
    }
    // Only Library and StorageLibrary sections are checked against pendingLibraryIds.
    val libraryId = when (section) {
        is AppAction.Library -> section.id
        is AppAction.StorageLibrary -> section.id
        else -> null
    }
    // readRevision is called only for library sections, just before the pending set is checked.
    val pending = if (libraryId != null) {
        appState.readRevision()
        appState.pendingLibraryIds.contains(libraryId)
    } else {
        false
    }
    // Libraries that are still being prepared show a placeholder instead of their content.
    if (pending) {
        LibraryLoadingScreen()
        return
    }
    // A library outside the ones the limits keep shows why it is closed instead of its books.
    val closedId = libraryId ?: (section as? AppAction.DeviceLibrary)?.libraryID
    if (closedId != null) {
        val kept = appState.libraryRevision.let { selectedEntryIds(appState) }
        if (kept.isNotEmpty() && closedId !in kept) {
            ClosedLibraryScreen()
            return
        }
    }
    when (section) {
        is AppAction.Library -> LibraryScreen(section.id)
        AppAction.Home -> HomeScreen()
        AppAction.AllBooks -> BookListScreen(
            title = Localizer["All Books"],
            showLibraryBadge = true,
            items = { it.allBooks }
        )
        AppAction.Local -> LocalBooksScreen()
        is AppAction.StorageLibrary -> {
            val state = LocalAppState.current
            state.readRevision()
            // The title falls back from the storage library's name to an account with the same id,
            // and then to the plain word for library. Only a storage library supplies a subtitle.
            val library = state.storageLibraries.findById(section.id)
            val title = library?.name ?: run {
                val account = state.accounts.firstOrNull { it.id == section.id }
                if (account != null) account.displayTitle else Localizer["Library"]
            }
            BookListScreen(
                title = title,
                subtitle = library?.getDisplayName(),
                items = { it.storageBooks(section.id) }
            )
        }
        AppAction.Shelves -> ShelvesScreen()
        // Each search mode has its own key, so switching between the three modes starts a fresh
        // SearchScreen instead of reusing the previous mode's state.
        AppAction.Search -> key("search") { SearchScreen(SearchScopeOptions.SearchMode.search) }
        AppAction.AdvancedSearch -> key("advanced") { SearchScreen(SearchScopeOptions.SearchMode.advanced) }
        AppAction.FullTextSearch -> key("fullText") { SearchScreen(SearchScopeOptions.SearchMode.fullText) }
        is AppAction.Media -> BookListScreen(
            title = when (section.kind) {
                MediaKind2.audiobook -> Localizer["Audiobooks"]
                MediaKind2.album -> Localizer["Albums"]
                MediaKind2.series -> Localizer["TV Shows"]
                MediaKind2.movie -> Localizer["Movies"]
            },
            actions = { sectionBody(section) },
            items = { it.mediaItems(section.kind) }
        )
        AppAction.ImportedFiles -> ImportedFilesScreen()
        AppAction.ReadLists -> ReadListsScreen()
        AppAction.Playlists -> PlaylistsScreen()
        AppAction.Vocabulary -> VocabularyScreen()
        AppAction.Friends -> FriendsScreen()
        AppAction.Settings -> SettingsScreen()
        AppAction.Fonts -> FontsScreen()
        AppAction.Support -> SupportScreen()
        AppAction.Downloaded -> DownloadedBooksScreen()
        AppAction.WantToRead -> WantToReadScreen()
        AppAction.Duplicates -> DuplicatesScreen()
        is AppAction.Browse -> key(section.entry.url) {
            // Keyed by the entry's URL, so each entry keeps its own state. The current account's
            // id, or null, goes along with it.
            val entry = section.entry
            val account = LocalAppState.current.currentAccount
            BrowseScreen(entry, account?.id)
        }
        is AppAction.LibrarySection -> LibrarySectionScreen(section.key, section.section)
        is AppAction.DeviceLibrary -> DeviceLibraryScreen(section.libraryID)
    }
}

@Composable
fun PageScreen(page: DesktopScreen) {
    // Cases carrying arguments use `is` so their properties smart-cast from page; the rest are
    // matched by equality. Only Browse is keyed, so moving between two pages of another
    // argument-carrying type, such as two Shelf ids, reuses state remembered at that call site
    // unless the screen keys on its own arguments.
    when (page) {
        is DesktopScreen.LibraryBooks -> LibraryBooksScreen(page.list, page.key)
        is DesktopScreen.LibraryGroup -> LibraryGroupScreen(page.key, page.section, page.value, page.title)
        DesktopScreen.Storage -> StorageScreen()
        is DesktopScreen.StorageKind -> StorageKindScreen(page.kind)
        is DesktopScreen.Filter -> FilteredBooksScreen(page.kind, page.value)
        DesktopScreen.Tasks -> TasksScreen()
        is DesktopScreen.AdvancedResults -> advancedSearchResults(page.search)
        DesktopScreen.EditProfile -> EditProfileScreen()
        // Keyed by entry so each browsed entry keeps its own composition state.
        is DesktopScreen.Browse -> key(page.entry.url) {
            // The library id comes from the page itself, while the Browse section takes the
            // current account's id.
            BrowseFeedScreen(page.entry, page.libraryID)
        }
        DesktopScreen.Upload -> UploadScreen()
        is DesktopScreen.Shelf -> shelfScreen(page.id)
        is DesktopScreen.ReadList -> ReadListScreen(page.id)
        is DesktopScreen.Playlist -> PlaylistScreen(page.id)
        is DesktopScreen.Friend -> FriendScreen(page.friend)
        DesktopScreen.Statistics -> StatisticsScreen()
        is DesktopScreen.Book -> BookDetailsScreen(page.book)
        is DesktopScreen.Manuscript -> ManuscriptScreen(page.book)
        is DesktopScreen.EditMetadata -> EditMetadataScreen(page.book)
        is DesktopScreen.ReadingTogether -> readingTogetherSections(page.club, page.name)
        is DesktopScreen.ChapterDiscussion -> ClubDiscussionScreen(page.club, page.chapter, page.title)
        DesktopScreen.Profile -> ProfileScreen()
        is DesktopScreen.VocabularyWord -> vocabularyWordScreen(page.id)
        is DesktopScreen.ChooseClubBook -> chooseClubBookScreen(page.club, page.name)
        is DesktopScreen.Chat -> ChatScreen(page.chat, page.title, page.focus)
        DesktopScreen.ChatsSearch -> ChatsSearchScreen()
        is DesktopScreen.ChatHistory -> ChatHistoryScreen(page.chat, page.title, page.words)
        is DesktopScreen.SharedDocument -> SharedDocumentScreen(page.id)
        DesktopScreen.DirectMessages -> DirectMessagesScreen()
        is DesktopScreen.AskToBeAdmin -> AskToBeAdminScreen(page.club)
        DesktopScreen.Quiz -> QuizScreen()
        is DesktopScreen.ClubRequest -> ClubRequestScreen(page.request)
        is DesktopScreen.ReadersPersonPage -> readersPersonScreen(page.reader, page.book, page.wanted, page.found)
        is DesktopScreen.Member -> memberScreen(page.person, page.club, page.moderating)
        is DesktopScreen.Report -> ReportScreen(page.person, page.message)
        DesktopScreen.BlockedReaders -> BlockedReadersScreen()
        DesktopScreen.AdminClubs -> AdminClubsScreen()
        DesktopScreen.ChangePassword -> changePasswordScreen()
        DesktopScreen.ChangeAddress -> changeAddressScreen()
        DesktopScreen.SentToDevices -> SentToDevicesScreen()
        DesktopScreen.GoogleFonts -> FontsPage()
    }
}

@Composable
/**
 * Compact bar for the book whose reader was closed: shows its cover, title and
 * reading progress. Tapping it resumes reading; the icon button closes it.
 */
internal fun MiniReaderBar(modifier: Modifier = Modifier) {
	// Nothing is drawn without a closed reader. The early returns below also hide the bar while
	// its book is playing and when the book is no longer in allBooks.
	val appState = LocalAppState.current
	val closedReader = appState.closedReader ?: return
	val playingBook = appState.playbackController.currentRecord
	// Hidden while the closed book is the one currently playing.
	if (playingBook != null && (playingBook.key == closedReader.listID || playingBook.title.equals(closedReader.title, ignoreCase = true))) return
	// Looked up once per listID and retry count, so a new retry count repeats the search for the
	// book.
	val book = remember(closedReader.listID, appState.retryCount) { appState.allBooks.firstOrNull { it.key == closedReader.listID } } ?: return
	val place = appState.getReadingPlace(book)
	// A missing place counts as no progress.
	val fraction = place?.fraction ?: 0.0
	Row(
		modifier = modifier.widthIn(max = 360.dp).floatingBar("miniReader", MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(14.dp)).padding(start = 8.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(10.dp),
	) {
		// Cover, title and progress. Clicking anywhere here resumes reading.
		val resume = if (fraction > 0.0) {
			// Example: a fraction of 0.374 rounds to 37 and reads "37% read". A fraction of zero
			// shows Continue Reading instead.
			Localizer.localize("%1\$@% read", Math.round(fraction * 100))
		} else {
			Localizer.localize("Continue Reading")
		}
		// A weight with fill = false lets this row shrink for a long title and keeps the close
		// button in place. clearAndSetSemantics replaces the children's semantics with one label
		// and one state.
		Row(
			modifier = Modifier.weight(1f, fill = false).clickable { appState.reopenClosedReader() }.clearAndSetSemantics { addContinueReadingSemantics(closedReader, resume, this) },
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(10.dp),
		) {
			Cover(book, modifier = Modifier.width(28.dp), hideTitleOverlay = false)
			Column {
				Text(book.title, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
				// Adds the partner to the progress line when one is set.
				val sub = closedReader.partnerTitle?.let { partner ->
					Localizer.localize("%1\$@ · with %2\$@", resume, partner)
				} ?: resume
				Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
			}
		}
		// Closing calls the dispose extension, which resets the UI through resetUi.
		IconButton(onClick = { appState.dispose() }) {
			MainComposables.closeMiniReaderIconLambda.invoke()
		}
	}
}

// Lets the user drag the element around; the resting position is stored in the app state in dp.
@Composable
fun Modifier.movableBar(): Modifier {
    // The clamp below allows offsets only at or below zero, so the bar moves only left and up from
    // its laid-out place.
    val appState = LocalAppState.current
    val density = LocalDensity.current
    // Remembered without keys: the stored dp position is converted to pixels once, with the
    // density of the first composition. Example: a stored (-40, -20) dp at density 2 starts at
    // (-80, -40) px.
    val pointer = remember {
        val position = appState.barPosition()
        mutableStateOf(Offset(position.first * density.density, position.second * density.density))
    }
    // Empty until the first layout. clampPointerOffset passes offsets through unchanged while the
    // bounds are empty.
    val bounds = remember { mutableStateOf(Rect.Zero) }
    val inset = with(density) { 12.dp.toPx() }
    // The bounds are measured outside the offset, so they give the bar's resting place, and the
    // offset then draws it shifted and clamped.
    return this
        .updateBoundsInRoot(bounds)
        .clampedPointerOffset(pointer, inset, bounds)
        .pointerInput(Unit) {
            // Each drag step is clamped at once. On release the clamped position is saved in dp,
            // divided by the current density.
            detectDragGestures(
                onDragEnd = {
                    pointer.pointerOffset = clampPointerOffset(pointer.pointerOffset, inset, bounds)
                    appState.updateBarPosition(
                        pointer.pointerOffset.x / density.density,
                        pointer.pointerOffset.y / density.density
                    )
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    pointer.pointerOffset = clampPointerOffset(pointer.pointerOffset + dragAmount, inset, bounds)
                }
            )
        }
}

/**
 * Reached only when LocalAppState is read with no provider. Throwing makes a missing provider fail
 * at once.
 */
private fun defaultState(): AppState {
    throw java.lang.IllegalStateException("No state".toString())
}

private fun defaultNavigator(): NavigationState {
    throw java.lang.IllegalStateException("No navigator".toString())
}

/**
 * Called by the single-instance guard with the files of a later start. The list is handed to the
 * AWT event thread before SearchHistory changes.
 */
private fun importLater(list: List<String>) {
    SwingUtilities.invokeLater { importBooks(list) }
}

// The whole list is queued as one batch.
private fun importBooks(list: List<String>) {
    // One entry for each start, so the size read in buildWindowContent grows by one and restarts
    // the effect that opens the lists.
    SearchHistory.entries += listOf(list)
}

@Composable
private fun appContent(items: List<String>, scope: ApplicationScope) {
    // The state, the navigator and the window state are created once for the application and
    // passed down. renderMainLayout provides the first two to AppRoot.
    val appState = remember { AppState() }
    val navigator = remember { NavigationState() }
    val windowState = rememberWindowState(width = 1220.dp, height = 840.dp)
    // Recreated only when the window state object changes.
    val fullscreen = remember(windowState) { FullscreenController(windowState) }
    val exitMode = remember { ShutdownCoordinator.exitModeFor(AppDirectories.isWindows, System::getenv, System::getProperty) }
    // The model asks menuItems for its rows and sends chosen rows to onMenuAction. Both read the
    // same appState, navigator and fullscreen.
    val titleBar = remember {
        TitleBarModel(
            { menuItems(appState, fullscreen) },
            { item -> onMenuAction(appState, navigator, fullscreen, item) }
        )
    }
    // All three conditions must hold: Windows, the menus-in-title-bar setting, and no recorded
    // failure. A failure recorded by TitleBarHookEffect turns this off at the next composition.
    val customTitleBar = AppDirectories.isWindows && appState.menusInTitleBar && appState.titleBarFailure == null
    val hookState = remember { mutableStateOf<NativeTitleBar?>(null) }
    // On Windows the title follows the open book's title through titleOrDefault. Elsewhere it
    // stays the fixed app name.
    val title = if (AppDirectories.isWindows) {
        TitleBarPlatform.titleOrDefault(appState.currentItem?.book?.title)
    } else {
        Localizer.localize("Calibre Reader")
    }
    val icon = AppIcons.painter
    // Remembered once. Every key event reaches the filter before the window's content, and its
    // Boolean result decides whether the event is consumed.
    val keyFilter = remember { KeyEventFilter(appState, titleBar, fullscreen, navigator) }
    Window(
        onCloseRequest = { requestExit(appState) },
        state = windowState,
        title = title,
        icon = icon,
        onPreviewKeyEvent = { event -> keyFilter(event) }
    ) {
        buildWindowContent(customTitleBar, appState, navigator, fullscreen, titleBar, hookState, items, scope, exitMode, windowState, this)
    }
    // Small always-on-top player window in the bottom right corner while playback runs.
    val playback = appState.playbackController
    val player = playback.currentPlayback
    // The player window exists only while a player is active and is not hidden. When either
    // condition stops holding, the window leaves composition and closes.
    if (player != null && player.isActive && !appState.isPlayerWindowHidden) {
        val playerWindowState = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.BottomEnd),
            width = 480.dp,
            height = 290.dp
        )
        // The title falls back from the record's title to the current title, and then to the app
        // name.
        val playerTitle = playback.currentRecord?.title ?: playback.currentTitle ?: Localizer.localize("Calibre Reader")
        val playerIcon = AppIcons.painter
        Window(
            onCloseRequest = { closePlayer(player, playback) },
            state = playerWindowState,
            title = playerTitle,
            icon = playerIcon,
            alwaysOnTop = true
        ) {
            renderWindowContent(appState, player, playback, this)
        }
    }
}

/**
 * Content of the main window: the custom title bar (when shown) above the app content.
 */
@Composable
private fun renderMainLayout(
    customTitleBar: Boolean,
    titleBarModel: TitleBarModel,
    fullscreenController: FullscreenController,
    hookState: MutableState<NativeTitleBar?>,
    appState: AppState,
    windowActive: Boolean,
    windowState: WindowState,
    navigation: NavigationState,
) = Column(Modifier.fillMaxSize()) {
                // The row needs three conditions: the custom title bar in use, the model made
                // visible after a successful install, and no fullscreen.
                if (customTitleBar && titleBarModel.isVisible && !fullscreenController.fullscreen) {
                    // The title bar row is always laid out left to right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        val dark = appLooksDark()
                        // Reruns when the system look or the installed chrome changes, so a chrome
                        // installed later also gets the current dark flag.
                        LaunchedEffect(dark, hookState.value) { FlagSetterLambda(hookState, dark).runAction(this) }
                        val winTitle = TitleBarPlatform.titleOrDefault(appState.currentItem?.book?.title)
                        val winMaximized = windowState.placement == WindowPlacement.Maximized
                        val ghostIcon = AppIcons.painter
                        // Remembered once; the lambda reads the live window placement.
                        val winActions = remember { WindowActions(hookState) { windowState.placement == WindowPlacement.Maximized } }
                        WindowTitleBar(titleBarModel, winTitle, dark, windowActive, winMaximized, ghostIcon, winActions)
                    }
                }
                // The content takes the remaining height; with a custom title bar it is
                // also a window drag area.
                val contentMod = if (customTitleBar) windowDragArea(Modifier.weight(1f), titleBarModel) else Modifier.weight(1f)
                // AppTheme sits inside this Box, so its scale and colors apply to the content but
                // not to the title bar row above.
                Box(contentMod, Alignment.TopStart) {
                    AppTheme(appState) {
                    // A Box of its own, so that the notice banner keeps its own size: the theme's
                    // Surface would stretch it over the whole window.
                    Box(Modifier.fillMaxSize()) {
            // AppTheme takes appState as a parameter because LocalAppState is provided only here,
            // below it.
            CompositionLocalProvider(
                LocalAppState provides appState,
                LocalActions provides navigation,
                LocalFullScreen provides fullscreenController,
            ) {
            // AppRoot, the banner and the shortcuts panel all read the providers set just above.
            AppRoot()
            // Notice banner anchored to the top center of the content.
            NoticeBanner(appState.assistant, Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
            // Shortcuts panel, told whether a book is open.
            if (appState.isShortcutsOpen) {
                val reading = appState.currentItem != null
                // Closing the panel only clears isShortcutsOpen.
                ShortcutsDialog(reading) { appState.isShortcutsOpen = false }
            }
                    }
                    }
                            }
                        }
                }

private fun closePlayer(player: AudioPlayer, playback: PlaybackController) {
    // The place is saved before [player] is stopped and the controller forgets it.
    playback.reset()
}

@Composable
private fun renderWindowContent(
    appState: AppState,
    player: AudioPlayer,
    playback: PlaybackController,
    scope: FrameWindowScope,
) {
    // The player window gets its own theme and LocalAppState. LocalActions and LocalFullScreen are
    // not provided here.
    AppTheme(appState) {
    CompositionLocalProvider(LocalAppState provides appState) {
    dialogSection(player, playback)
    }
    }
}

@Composable
private fun dialogSection(playerState: PlayerState, controller: PlaybackController) {
    // Remembered per controller. The callback clears paused and sets loading on the controller.
    val dismiss: () -> Unit = remember(controller) { { dismissDialogs(controller) } }
    PictureInPictureContent(playerState, controller, dismiss)
}

private fun dismissDialogs(controller: PlaybackController) {
    controller.paused = false
    controller.loading = true
}

/**
 * The title bar hook's disposer, built as a ReaderEffectDisposer from the holder and the model.
 */
private fun DisposableEffectScope.registerWindowEffect(
    state: MutableState<NativeTitleBar?>,
    host: ShortcutHost,
): DisposableEffectResult = ReaderEffectDisposer(state, host)

private fun defaultDensity(): Density? = null

/**
 * Clears both message fields. dialogTitle reads errorDetail, so a detail left behind would become
 * the title of a later message that has none.
 */
private fun clearMessage(state: AppState) {
    state.errorText = null
    state.errorDetail = null
}

@Composable
private fun dismissButton(state: AppState) {
    val onClick: () -> Unit = remember(state) { { resetDialogFields(state) } }
    TextButton(onClick = onClick, content = MainComposables.okLambda)
}

/**
 * The OK button's handler, which clears the same two fields as dismissal.
 */
private fun resetDialogFields(state: AppState) {
    state.errorText = null
    state.errorDetail = null
}

@Composable
private fun dialogTitle(state: AppState) {
    // When errorDetail is null, the title falls back to the localized app name.
    val title = state.errorDetail ?: Localizer.localize("Calibre Reader")
    Text(text = title)
}

@Composable
private fun dialogText(text: String) {
    Text(text = text)
}

/**
 * Dismissing the locked-feature dialog only clears the feature.
 */
private fun clearError(state: AppState) {
    state.lockedFeature = null
}

@Composable
private fun confirmButton(
    state: AppState,
    dispatcher: ActionDispatcher,
) {
    // Remembered per pair of state and dispatcher.
    val onClick: () -> Unit = remember(state, dispatcher) { { confirmDismiss(state, dispatcher) } }
    TextButton(onClick = onClick, content = MainComposables.seeSupportOptionsLambda)
}

/**
 * lockedFeature is cleared before the support screen opens, so the dialog is already gone when the
 * screen shows.
 */
private fun confirmDismiss(
    state: AppState,
    dispatcher: ActionDispatcher,
) {
    state.lockedFeature = null
    dispatcher.openScreen(AppAction.Support)
}

@Composable
private fun cancelButton(state: AppState) {
    val onClick: () -> Unit = remember(state) { { cancelDismiss(state) } }
    TextButton(onClick = onClick, content = MainComposables.notNowLambda)
}

private fun cancelDismiss(state: AppState) {
    state.lockedFeature = null
}

@Composable
private fun errorDialog(feature: LockedFeature) {
    Text(text = feature.alert())
}


@Composable
private fun textLine(text: String) { Text(text = text) }

/**
 * Clears the navigation state's status message, as clearStatusText below also does.
 */
private fun clearStatus(controller: LibraryController) { controller.navigationState.statusMessage = null }

@Composable
private fun clearButton(controller: LibraryController) {
    TextButton({ clearStatusText(controller) }, content = MainComposables.okLambda)
}

private fun clearStatusText(controller: LibraryController) { controller.navigationState.statusMessage = null }

@Composable
private fun secondaryText(text: String) {
    Text(text = text)
}

/**
 * Long labels end in an ellipsis after maxLines lines.
 */
@Composable
private fun sidebarLabel(text: String, maxLines: Int) {
    Text(text = text, overflow = TextOverflow.Ellipsis, maxLines = maxLines)
}

@Composable
private fun sidebarIcon(icon: ImageVector) {
    // The icon has no content description, so only the row's label text names the entry.
    Icon(icon, null)
}

// Trailing marker of a sidebar row: a lock when locked, otherwise a positive count.
@Composable
private fun sidebarBadge(locked: Boolean, count: Int?) {
    if (locked) {
        val icon = Icons.Outlined.Lock
        // The lock's description is what assistive technology reads for a closed row.
        val lock = Localizer.localize("Closed: Calibre Reader is locked again.")
        Icon(imageVector = icon, contentDescription = lock, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    } else if (count != null) {
        // Zero and null counts both draw nothing, so an empty section shows no badge.
        if (count > 0) {
            val text = count.toString()
            Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

// Import actions of a media section; audiobooks can also be added without a file.
@Composable
private fun sectionBody(destination: NavDestination) {
    val controller = LocalAppState.current
    TextButton({ pickAudioFiles(controller, destination) }, content = MainComposables.importMusicOrVideosLambda)
    TextButton({ pickAudioFolder(controller, destination) }, content = MainComposables.importFolderLambda)
    // The cast throws ClassCastException unless the destination is a AppAction.Media, so this
    // body only suits media sections; the import buttons above rely on the same cast.
    if (((destination as AppAction.Media).kind == MediaKind2.audiobook)) {
        val showAdd = remember { mutableStateOf(false) }
        TextButton({ setFlagTrue(showAdd) }, content = MainComposables.addWithoutFileLambda)
        if (readFlag(showAdd)) {
            DesktopImportViews.addWithoutAFileDialog { setFlagFalse(showAdd) }
        }
    }
}

/**
 * A cancelled chooser returns null and nothing is imported. Chosen files are imported as the
 * destination's media kind.
 */
private fun pickAudioFiles(controller: LibraryController, destination: NavDestination) {
    val files = chooseMediaFiles() ?: return
    controller.importFiles(files, (destination as AppAction.Media).kind)
}

private fun pickAudioFolder(controller: LibraryController, destination: NavDestination) {
    val folder = chooseMediaFolder() ?: return
    // The folder is passed as a one-element list, through the same importFiles call used for
    // single files.
    controller.importFiles(listOf(folder), (destination as AppAction.Media).kind)
}

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * These small helpers let the lambdas in sectionBody set and read the dialog flag.
 */
private fun setFlagTrue(state: MutableState<Boolean>) { writeFlag(state, true) }

private fun setFlagFalse(state: MutableState<Boolean>) { writeFlag(state, false) }

/**
 * The cast throws unless the destination is a AppAction.StorageLibrary.
 */
private fun libraryBooks(destination: NavDestination, controller: LibraryController) = controller.getBooksForLibrary((destination as AppAction.StorageLibrary).id)

/**
 * Throws unless the destination is an AppAction.Media, like the casts in sectionBody.
 */
private fun mediaBooks(destination: NavDestination, controller: LibraryController) = controller.filterBooksByMediaType((destination as AppAction.Media).kind)

private fun allBooks(controller: LibraryController) = controller.allBooks

private fun reopenClosed(controller: LibraryController) { controller.reopenClosedReader() }

private fun addContinueReadingSemantics(
    reader: ClosedReader,
    detail: String,
    scope: SemanticsPropertyReceiver,
) {
    // Example in the base language: title T, partner P and detail "37% read" give the label
    // "Continue Reading T" and the state "Beside P; 37% read". Without a partner the state is just
    // the detail.
    AccessibilityHelper.setDescriptions(
        receiver = scope,
        label = Localizer.localize("Continue Reading %1\$@", reader.title),
        state = reader.partnerTitle?.let { partner -> Localizer.localize("Beside %1\$@; %2\$@", partner, detail) }
            ?: detail,
    )
}

/**
 * Called by MiniReaderBar's close button. It only calls resetUi.
 */
private fun LibraryController.dispose() {
    resetUi()
}

/**
 * Named accessors for the drag offset and the measured bounds. They read and write value directly.
 */
private var MutableState<Offset>.pointerOffset: Offset
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Rect>.pointerBounds: Rect
    get() = value
    set(value) {
        this.value = value
    }

private fun clampPointerOffset(
    value: Offset,
    padding: Float,
    boundsState: MutableState<Rect>,
): Offset {
    val bounds = boundsState.pointerBounds
    // Empty bounds, as before the first layout, leave the offset unchanged. Example for what
    // follows: bounds.left 900 px with padding 24 px gives a minimum of -876, so the bar moves
    // left until its left edge is 24 px from the root's. With bounds.left 10 the minimum is min(0,
    // 14) = 0, so the bar cannot move left at all.
    if (bounds.isEmpty) return value
    // The offset may only be negative, down to the padding minus the bounds' left or top edge.
    val horizontalMin = min(0f, padding - bounds.left)
    val verticalMin = min(0f, padding - bounds.top)
    // Both axes are capped at 0, so the bar never moves right of or below the place layout gave
    // it.
    return Offset(
        x = value.x.coerceIn(horizontalMin, 0f),
        y = value.y.coerceIn(verticalMin, 0f),
    )
}

/**
 * Runs after each layout, so a window resize updates the bounds the clamp uses.
 */
private fun Modifier.updateBoundsInRoot(boundsState: MutableState<Rect>): Modifier =
    onGloballyPositioned { coordinates -> boundsState.pointerBounds = coordinates.boundsInRoot() }

private fun Modifier.clampedPointerOffset(
    offsetState: MutableState<Offset>,
    padding: Float,
    boundsState: MutableState<Rect>,
): Modifier = offset {
    // Clamped again at placement, so a saved offset that no longer fits after the window shrinks
    // is drawn inside the bounds without being written back. round turns the pixels into an
    // IntOffset.
    clampPointerOffset(offsetState.pointerOffset, padding, boundsState).round()
}
