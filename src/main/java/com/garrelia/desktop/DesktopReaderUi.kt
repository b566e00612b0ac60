/*
 * Builds the desktop reader screens in Compose. A session shows as a single paged reader or as a
 * two-book parallel view, with a divider between the panes, a handle on that divider, a pair menu,
 * a "Read beside" picker and a translation-model prompt. The divider, the handle and the keyboard
 * and accessibility paths all move the same split ratio on the session's reader. Each interaction
 * bumps a local `revision` counter, which restarts the handle's auto-hide timer. Menus are open or
 * closed through `MutableState<Boolean>` flags that every menu item resets before it runs its
 * action.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.garrelia.core.client.HtmlHelper
import com.garrelia.core.reader.BookInfo
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.garrelia.core.localization.Localizer
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.style.TextOverflow
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.Pair
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.garrelia.core.reader.ParallelLayout
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import com.garrelia.core.reader.ParallelSettings
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.Key
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.material3.Surface
import androidx.compose.foundation.focusable


private val MenuSpacing = 1.dp
internal val SpacingMedium = 60.dp

/**
 * Maps a reading session to the core `BookInfo`, taking the first book language that normalizes to
 * a two-letter code and turning the HTML description into plain text. The identity string joins
 * title, file URL and local file length with `|`, so a changed download size gives a different
 * identity.
 */
fun toReaderBook(mainSession: ReadingSession): BookInfo {
    // `!= true` counts a null format as reflowable too, so only a known renderable format yields
    // `reflows = false`.
    val reflowable = mainSession.file.format?.let { isRenderable(it) } != true
    return BookInfo(
        title = mainSession.book.title,
        reflows = reflowable,
        id = mainSession.book.key,
        authors = mainSession.book.authors,
        language = mainSession.book.languages.firstNotNullOfOrNull { normalizeLanguage(it) },
        description = mainSession.book.descriptionHTML?.let { HtmlHelper.toPlainText(it) },
        series = mainSession.book.series,
        identity = "${mainSession.book.title}|${mainSession.file.url}|${mainSession.localFile.length()}",
    )
}

/**
 * Keeps only the part before the first `-` or `_`, lowercased. For example "en-US" gives "en", and
 * "ENG" gives "eng", which then goes to the three-letter lookup below; a code matching neither
 * yields null.
 */
private fun normalizeLanguage(value: String): String? {
    val canonical = value.lowercase().split(
        '-',
        '_'
    ).first()
    if (canonical.length == 2) return canonical
    // Map a three-letter ISO 639 code back to its two-letter form
    return Locale.getISOLanguages().firstOrNull { iso ->
        val language = runCatching { Locale.forLanguageTag(iso).isO3Language }.getOrNull()
        language == canonical
    }
}

/**
 * Two-book reader: registers the session-lifetime effect, fills the window with the pane layout,
 * and stacks the error alert and the "Read beside" picker on top when the session asks for them.
 */
@Composable
fun ParallelReader(session: ParallelSession, mainSession: ReadingSession = session.books.first()) {
    val appState = LocalAppState.current
    // Keyed on the session, so a new session makes the effect below register again.
    val fullScreen = LocalFullScreen.current
    // The disposal runs when the session key changes or the reader leaves composition, doing the
    // cleanup in `observeReaderEffect`.
    DisposableEffect(session) {
        observeReaderEffect(appState, session, fullScreen)
    }
    FullScreenHiding(fullScreen)

    val reader = session.reader
    val density = LocalDensity.current
    // Black backdrop behind the panes; pointer moves are passed to the fullscreen controller
    // through `trackPointerMoves`.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .trackPointerMoves(fullScreen)
    ) {
        LayoutParallelPages(
            session,
            reader,
            appState,
            mainSession,
        )
    }

    // Operation error
    session.errorText?.let {
        // Shown while `errorText` is non-null. Both dismissing and the OK button call
        // `selectPair(null)` on the session.
        AlertDialog(
            onDismissRequest = { clearPairSelection(session) },
            confirmButton = { PairDismissButton(session) },
            title = { ParallelErrorTitle() },
            text = { PairMessageText(it) },
        )
    }
    // While the session is busy the picker dialog is shown; dismissing it calls
    // `openBookPicker(false)`.
    if (session.isBusy) {
        ReadBesideDialog(session, onDismiss = { session.openBookPicker(false) })
    }
}


/**
 * Prompt card about a translation model, shown only when the page provider has a prompt message.
 * Its buttons either refresh the pair's pages or dismiss the provider, and the translator's status
 * appears below in the error colour.
 */
@Composable
internal fun LanguagesBar(pair: ReaderSessionState, modifier: Modifier) {
    // Nothing to show without a status text
    val s = pair.pageProvider.promptMessage ?: return
    val translator = LocalAppState.current.translator()
    Column(
        modifier = modifier
            .padding(bottom = 72.dp)
            .width(460.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = s, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // While a fetch runs, the download and remove buttons are replaced by its progress, so
            // neither action can start until the fetch finishes.
            if (pair.pageProvider.isDismissed()) {
                Text(Localizer.localize("Fetching…"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Progress is looked up by the wanted model's pair in the translator's download
                // map; with no wanted model or no entry yet it shows 0.
                val done = pair.pageProvider.wanted?.let { translator.downloadProgress[it.model.pair] } ?: 0.0
                LinearProgressIndicator(progress = { done.toFloat() }, modifier = Modifier.weight(1f))
            } else {
                TextButton(onClick = { refreshPairViews(pair) }) { Text(Localizer.localize("Download")) }
                TextButton(onClick = { disposePairSession(pair) }) { Text(Localizer.localize("Remove")) }
            }
        }
        translator.status?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

internal object DesktopReaderUi {

    // Thickness of the visible divider line.
    private val MenuSpacing = 1.dp

    /**
     * Divider between the two panes: a 1 dp visible line inside a 14 dp hit area that takes drags,
     * taps, double taps, keys and accessibility actions, all writing the reader's split ratio.
     */
    @Composable
    fun ParallelDivider(pair: ParallelReaderState, horizontal: Boolean, length: Float) {
        val controller = pair.reader
        // Whether the pill handle is drawn; the launched effect below hides it after inactivity.
        var handleVisible by remember { mutableStateOf(true) }
        // Activity counter. Each drag start, tap, key nudge, accessibility change or handle action
        // increments it, which restarts the hide timer.
        var revision by remember { mutableIntStateOf(0) }
        val dividerHoverSource = remember { MutableInteractionSource() }
        val dividerHovered by dividerHoverSource.collectIsHoveredAsState()
        // Show the handle on activity and hide it again after 4 s unless hovered or, shown, a menu of the pair is open.
        LaunchedEffect(revision, dividerHovered, handleVisible && pair.menusOpen > 0) {
            // Every restart shows the handle first, whatever key changed, so any activity makes a
            // hidden handle reappear.
            handleVisible = true
            // While hovered or with its menu open the handle stays visible. When hover ends or the menu closes, the effect
            // restarts and the 4 s countdown begins again. Any bump to revision cancels the pending delay.
            if (dividerHovered || pair.menusOpen > 0) return@LaunchedEffect
            delay(4_000L)
            handleVisible = false
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The thin visible line, as wide as `MenuSpacing` across the split direction and full
            // length along it.
            Box(
                modifier = Modifier
                    .then(if (horizontal) Modifier.width(MenuSpacing).fillMaxHeight() else Modifier.height(MenuSpacing).fillMaxWidth())
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )
            // Wider invisible strip carrying hover, gestures, semantics and focus, so the 1 dp
            // line is easy to hit.
            Box(
                modifier = Modifier
                    .then(if (horizontal) Modifier.width(14.dp).fillMaxHeight() else Modifier.height(14.dp).fillMaxWidth())
                    .hoverable(dividerHoverSource)
                    .pointerInput(horizontal, length) {
                        // Ratio at drag start and pixels dragged since. Keying `pointerInput` on
                        // `horizontal` and `length` restarts the detector when they change, so the
                        // math never uses a stale length.
                        var start = 0.0
                        var amount = 0f
                        // The new ratio is the start ratio plus pixels over length. For example,
                        // with start 0.5, length 800 and 80 px dragged, the ratio becomes 0.6.
                        // `coerceAtLeast(1f)` avoids dividing by zero before layout has a size.
                        detectDragGestures(
                            onDragStart = {
                                start = controller.splitRatio
                                amount = 0f
                                revision += 1
                            },
                            onDrag = { change, delta ->
                                change.consume()
                                amount += if (horizontal) delta.x else delta.y
                                controller.setSplitRatio(start + (amount / length.coerceAtLeast(1f)))
                            },
                            onDragCancel = { controller.cancelZoomTimer() },
                            onDragEnd = { controller.cancelZoomTimer() },
                        )
                    }
                    .pointerInput(Unit) {
                        // A single tap only counts as activity; a double tap resets the split to
                        // the middle.
                        detectTapGestures(onTap = { revision += 1 }, onDoubleTap = { controller.applySplitRatio(0.5) })
                    }
                    .semantics {
                        // Exposes the split as a 0..1 progress value. A set from an assistive tool
                        // writes the ratio, bumps `revision` and returns true to report it
                        // handled.
                        progressBarRangeInfo = ProgressBarRangeInfo(current = controller.splitRatio.toFloat(), range = 0f..1f)
                        setProgress { value ->
                            controller.setSplitRatio(value.toDouble())
                            revision += 1
                            true
                        }
                    }
                    .focusableWithDigitKeys { key -> controller.handleParallelDividerKey(key) { revision += 1 } },
            )
            // The handle's buttons also bump `revision`, so using them keeps the handle on screen.
            if (handleVisible) {
                renderHandle(pair, horizontal) { revision += 1 }
            }
        }
    }

}


/**
 * Pill-shaped handle between the two reading panes. Its content is stacked in a column
 * when [horizontal] is set, otherwise laid out in a row.
 */
@Composable
private fun renderHandle(session: ReaderSession, horizontal: Boolean, onTouched: () -> Unit) {
    val reader = session.reader
    // `RoundedCornerShape(50)` is a 50 percent radius, giving the pill shape; the same modifier
    // serves both orientations.
    val modifier = Modifier
        .clip(RoundedCornerShape(50))
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(4.dp)
    if (horizontal) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ParallelHandleButton(reader, onTouched, session)
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParallelHandleButton(reader, onTouched, session)
        }
    }
}

private fun defaultParallelHost(): CommandEntry? = null

/**
 * Picker for a second book to read beside the first. With an empty search it lists books similar
 * to the current one; otherwise it lists title or author matches. A click opens a confirmation
 * dialog whose action button gets the chosen book.
 */
@Composable
private fun ReadBesideDialog(
    session: ReaderSession,
    onDismiss: () -> Unit
) {
 val state = LocalAppState.current
 val appState = state
 val book = session.books.first().book
 // State for search input and confirm dialog
 val searchText = remember { mutableStateOf("") }
 // Holds the clicked book and its title; while non-null the confirmation dialog below is shown,
 // and setting it back to null closes it.
 val pickedReadBeside = remember { mutableStateOf<Pair<BookRecord, String>?>(null) }
 val scope = rememberCoroutineScope()

  // Compute readable books excluding current, then similar and matches
  val readableBooks = remember(appState.retryCount) {
   appState.allBooks.filter { b ->
    b.key != book.key && b.files.any { file ->
     appState.isReadableFormat(file)
    }
   }
  }

  val searchQueryText = searchText.value

  // The query is trimmed and lowercased once; for example "  Tolstoy " gives "tolstoy".
  val queryRaw = searchQueryText.trim().lowercase()

  // Similar books are computed only for an empty query. Once text is typed this is an empty list,
  // so the view falls back to the matches.
  val picks = remember(readableBooks, queryRaw) {
   if (queryRaw.isNotEmpty()) emptyList()
   else {
    val current = com.garrelia.core.reader.BookSearchIndex.Book(
     id = book.key,
     title = book.title,
     authors = book.authors
    )
    val input = readableBooks.map { b ->
     com.garrelia.core.reader.BookSearchIndex.Book(
      id = b.key,
      title = b.title,
      authors = b.authors
     )
    }
    val chosen = com.garrelia.core.reader.BookSearchIndex.findSimilar(
     content = current,
     base = input,
     titles = emptyList()
    )
    // Maps the returned ids back to records in the order returned, dropping ids with no readable
    // book.
    chosen.mapNotNull { ch ->
     readableBooks.firstOrNull { b -> b.key == ch }
    }
   }
  }

  // Case-insensitive substring match over title and authors joined by spaces, so a query can span
  // the end of the title and the first author.
  val candidates = remember(readableBooks, queryRaw) {
   val filtered = if (queryRaw.isEmpty()) readableBooks
   else {
    readableBooks.filter { b ->
     val hay = (b.title + " " + b.authors.joinToString(" ")).lowercase()
     hay.contains(queryRaw)
    }
   }
   // Sorted by lowercased title and capped at 300 rows to bound the list.
   filtered.sortedBy { b -> b.title.lowercase() }.take(300)
  }

  AlertDialog(
   onDismissRequest = onDismiss,
   title = { },
   text = {
    Column {
     Text(text = "Read beside", style = MaterialTheme.typography.titleMedium)
     OutlinedTextField(
      value = searchText.value,
      onValueChange = { searchText.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Search") },
      singleLine = true
     )
     Divider()
     LazyColumn(modifier = Modifier.fillMaxWidth()) {
      // Suggestions win when there are any. With an empty query and no similar books, the full
      // sorted list is shown.
      val items = picks.ifEmpty { candidates }
      items(items, key = { b -> b.key }) { b ->
       Row(
        modifier = Modifier.fillMaxWidth().clickable {
         // The click only records the pick; nothing opens until the confirmation dialog's action
         // button runs.
         scope.launch(Dispatchers.Default) {
          val title = b.title
          kotlinx.coroutines.withContext(Dispatchers.Default) {
           pickedReadBeside.value = b to title
          }
         }
        }.padding(horizontal = 4.dp, vertical = 2.dp)
       ) {
        Column {
         Text(b.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
         Text(b.authors.joinToString(", "), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
       }
       Divider()
      }
     }
    }
   },
   confirmButton = { ReadBesideDialogButton(onDismiss) },
  )
  // Confirmation dialog
  pickedReadBeside.value?.let { (pickedBook, pickedTitle) -> AlertDialog(
    onDismissRequest = { pickedReadBeside.value = null },
    title = { Text("Read beside") },
    text = {
      Text(pickedTitle)
    },
    confirmButton = { ActionButton(onDismiss, session, pickedBook, pickedReadBeside) },
    dismissButton = { CancelButton(pickedReadBeside) }
  ) }
 }


@Composable
private fun PaneContent(pane: BookPane) {
    BookPaneView(pane)
}

private fun clearPairSelection(session: ParallelSession) {
    session.selectPair(null)
}

@Composable
private fun PairDismissButton(session: ParallelSession) {
    TextButton(onClick = { dismissPairSelection(session) }) {
        Text(Localizer.localize("OK"))
    }
}

private fun dismissPairSelection(session: ParallelSession) {
    session.selectPair(null)
}

@Composable
private fun PairMessageText(message: String) {
    Text(message)
}

private fun deactivateParallel(session: ParallelSession) {
    session.setActive(false)
}

private fun resetParallel(session: ParallelSession) {
    session.reset()
}

private fun reloadParallel(session: ParallelSession) {
    session.controller.reload()
}

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCounter(state: MutableIntState): Int =
    state.intValue

private fun writeCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readState(state: State<Boolean>): Boolean =
    state.value

// Accessibility semantics for the split divider: exposes the ratio and lets assistive tools change it.
private fun SemanticsPropertyReceiver.dividerSemantics(reader: ParallelLayout, state: MutableIntState) {
    // Same contract as the divider's inline semantics: the setter clamps through `setRatio`, then
    // increments the counter.
    DividerSemantics.describeRatio(this, reader.ratio, { setRatio(reader, it) }, { incrementCounter(state) })
}

// Keeps the split ratio between 5% and 95%.
private fun setRatio(reader: ParallelLayout, value: Double) {
    reader.ratio = value.coerceIn(0.05, 0.95)
}

private fun incrementCounter(state: MutableIntState) {
    writeCounter(state, readCounter(state) + 1)
}

// Moves the split ratio by 5% per step, clamped to 5%..95%, and bumps the revision counter.
private fun nudgeRatio(reader: ParallelLayout, state: MutableIntState, steps: Int) {
    // Steps can be negative. For example, ratio 0.9 with steps 2 gives 1.0, clamped to 0.95.
    reader.ratio = (reader.ratio + steps * 0.05).coerceIn(0.05, 0.95)
    writeCounter(state, readCounter(state) + 1)
}

private fun incrementCounterAction(state: MutableIntState) {
    writeCounter(state, readCounter(state) + 1)
}

/**
 * The handle's contents: a link-scrolling toggle and the pair's overflow menu, both reporting
 * activity through `onChanged`.
 */
@Composable
private fun ParallelHandleButton(reader: ParallelLayout, onChanged: () -> Unit, session: ParallelSession) {
    IconButton(
        onClick = { toggleLinkScrolling(reader, onChanged) },
        modifier = Modifier.size(32.dp)
    ) { LinkScrollIcon(reader, session) }
    PairMenuButton(
        pair = session,
        pane = null,
        icon = Icons.Outlined.MoreHoriz,
        tint = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.size(32.dp),
        touched = onChanged
    )
}

private fun toggleLinkScrolling(reader: ParallelLayout, onChanged: () -> Unit) {
    // Flips linked scrolling, then reports activity so the handle stays shown.
    reader.syncEnabled = !reader.syncEnabled
    onChanged()
}

@Composable
private fun LinkScrollIcon(reader: ParallelLayout, session: ParallelSession) {
    // The read ties the icon to `revision`, which every change of the pair bumps.
    session.revision
    Icon(
        imageVector = if (reader.syncEnabled) Icons.Outlined.Link else Icons.Outlined.LinkOff,
        contentDescription = if (reader.syncEnabled) Localizer.localize("Unlink Scrolling") else Localizer.localize("Link Scrolling"),
        modifier = Modifier.size(20.dp),
        tint = if (reader.syncEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private fun noOp() = Unit

private fun readFlagState(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Sets the flag before running the action.
private fun runAndSetFlag(function: () -> Unit, state: MutableState<Boolean>) {
    // The flag is set before the action runs, so it stays true even if the action throws.
    setFlag(state, true)
    function()
}

@Composable
internal fun TwoBooksIcon(vector: ImageVector, tint: Color) {
    Icon(imageVector = vector, contentDescription = Localizer.localize("Two Books"), tint = tint)
}

private fun clearFlag(state: MutableState<Boolean>) {
    setFlag(state, false)
}


/** "Pair" dropdown toggling scroll linking, side-by-side, swap, and per-book closing. */
@Composable
internal fun PairMenuContent(
    settings: ParallelSettings,
    readerSession: ReaderSession,
    activeKey: String?,
    libraryController: LibraryController,
    state: MutableState<Boolean>,
) {
    // Each click lambda is remembered on its inputs, so its identity is stable and
    // `PairMenuItem`'s own `remember(onClick)` is not rebuilt on every recomposition.
    PairMenuItem(
        text = if (settings.syncEnabled) Localizer.localize("Unlink Scrolling") else Localizer.localize("Link Scrolling"),
        menuExpanded = state,
        onClick = remember(settings) { { toggleScrolling(settings) } },
    )
    // The label shows the layout a click switches to, based on `isSwapped`.
    PairMenuItem(
        text = if (settings.isSwapped) Localizer.localize("Side by Side") else Localizer.localize("Above and Below"),
        menuExpanded = state,
        onClick = remember(settings) { { toggleSideBySide(settings) } },
    )
    // The "Swap" item reverses the session's book order.
    PairMenuItem(
        text = Localizer.localize("Swap"),
        menuExpanded = state,
        onClick = remember(readerSession) { { closeAllBooks(readerSession) } },
    )
    // With an active pane, one item closes the book whose key differs from it, and only if such a
    // book exists. Without one, there is a close item per book.
    if (activeKey != null) {
        val otherBook = readerSession.books.firstOrNull { it.book.key != activeKey }
        if (otherBook != null) {
            PairMenuItem(
                text = Localizer.localize("Close the Other Book"),
                menuExpanded = state,
                onClick = remember(readerSession, otherBook) { { closeOtherBook(readerSession, otherBook) } },
            )
        }
    } else {
        // `toList()` iterates a copy, so closing a book from an item does not change the list this
        // loop walks.
        readerSession.books.toList().forEach { bookSession ->
            PairMenuItem(
                text = Localizer.localize("Close \u201c%1\$@\u201d", bookSession.book.title),
                menuExpanded = state,
                onClick = remember(readerSession, bookSession) { { closeBook(readerSession, bookSession) } },
            )
        }
    }
    // Closes the whole session through the library controller instead of closing each book.
    PairMenuItem(
        text = Localizer.localize("Close Both"),
        menuExpanded = state,
        onClick = remember(libraryController) { { closeBothBooks(libraryController) } },
    )
}

/** Pair-menu entry: keeps the dropdown dismissal in the menu item click handler. */
@Composable
private fun PairMenuItem(
    text: String,
    menuExpanded: MutableState<Boolean>,
    onClick: () -> Unit,
) {
    // Collapses the menu first, then runs the action.
    DropdownMenuItem(
        text = { Text(text) },
        onClick = remember(onClick) { { menuExpanded.setFlag(false); onClick() } },
    )
}

private fun toggleScrolling(settings: ParallelSettings) {
    settings.syncEnabled = !settings.syncEnabled
}

private fun toggleSideBySide(settings: ParallelSettings) {
    settings.isSwapped = !settings.isSwapped
}

private fun closeAllBooks(readerSession: ReaderSession) {
    readerSession.reverseBooks()
}

private fun closeOtherBook(
    readerSession: ReaderSession,
    bookSession: BookSession,
) {
    readerSession.closeBook(bookSession.book.key)
}

private fun closeBook(
    readerSession: ReaderSession,
    bookSession: BookSession,
) {
    readerSession.closeBook(bookSession.book.key)
}

private fun closeBothBooks(controller: LibraryController) {
    controller.closeSession()
}

/**
 * The extension and the top-level `setFlag(state, value)` would both compile to a static
 * `setFlag(MutableState, boolean)` in this file's class, so the extension needs a distinct JVM
 * name.
 */
@JvmName("setFlagOn")
private fun MutableState<Boolean>.setFlag(value: Boolean) {
    this.value = value
}

/**
 * Button that opens another book beside the current one; when a previous book is known,
 * it shows a menu offering to reopen that book or to choose another.
 */
@Composable
internal fun BesideButton(
    currentKey: BookRecord?,
    parallelState: CommandEntry,
    iconTint: Long,
) {
    // Local open state of the beside menu, also passed to `MenuOpenOverBooks` on each
    // recomposition.
    val besideMenuExpanded = remember { mutableStateOf(false) }
    MenuOpenOverBooks(besideMenuExpanded.value)

    // With a known previous book the menu opens to offer reopening it; with none the picker opens
    // straight away.
    fun openBesideOrSelect(key: BookRecord?) {
        if (key != null) besideMenuExpanded.setFlag(true) else parallelState.controller.openBookPicker(true)
    }

    Box {
        IconButton(onClick = remember(currentKey, parallelState) { { openBesideOrSelect(currentKey) } }) {
            // `iconTint` is read as Compose's packed `ULong` colour value, not as an ARGB integer.
            Icon(
                imageVector = Icons.Outlined.ViewColumn,
                contentDescription = Localizer.localize("Read Another Book Beside\u2026"),
                tint = Color(iconTint.toULong()),
            )
        }
        DropdownMenu(
            expanded = besideMenuExpanded.value,
            onDismissRequest = remember(besideMenuExpanded) { { besideMenuExpanded.setFlag(false) } },
        ) {
            if (currentKey != null) {
                DropdownMenuItem(
                    text = { Text(Localizer.localize("Open \u201c%1\$@\u201d Beside Again", currentKey.title)) },
                    onClick =
                        remember(parallelState) {
                            {
                                besideMenuExpanded.setFlag(false)
                                parallelState.controller.openCurrentBook()
                            }
                        },
                )
            }
            DropdownMenuItem(
                text = { Text(Localizer.localize("Read Another Book Beside\u2026")) },
                onClick =
                    remember(parallelState) {
                        {
                            besideMenuExpanded.setFlag(false)
                            parallelState.controller.openBookPicker(true)
                        }
                    },
            )
        }
    }
}

// ---- the reader's place in the main window

/**
 * The open reader session, which takes over the window: its one book, or two side by side.
 */
@Composable
fun SessionScreen(session: ReaderSession) {
    // The session may still be empty for a moment while its last book closes.
    if (session.books.isEmpty()) return
    // One book in a renderable format goes to the paged reader. Two books, or a single book whose
    // format is null or not renderable, go to the parallel reader.
    session.books.singleOrNull()?.takeIf { it.file.format?.let(::isRenderable) == true }?.let { PagesReader(it); return }
    ParallelReader(session)
}

/**
 * The frame of the reader session: the window's surface in the current theme's colours, with the
 * reader's own content on it.
 */
@Composable
fun ReaderSurface(content: @Composable () -> Unit) {
    // The background and content colours come from the theme, so text drawn by `content` contrasts
    // with the surface.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        content()
    }
}

/** A book open in the reader, as a pane of the session shows it. */
typealias BookPane = BookSession

/** When the session leaves the window, fullscreen ends and the pair's layout is kept. */
private fun observeReaderEffect(
    appState: AppState,
    session: ReaderSession,
    fullScreen: FullscreenController,
): DisposableEffectResult = object : DisposableEffectResult {
    // Publishes the reader's state first, then leaves fullscreen only if it is on and the app has
    // no current screen to show next.
    override fun dispose() {
        session.reader.publishState()
        if (fullScreen.fullscreen && appState.currentScreen == null) fullScreen.exitFullscreen()
    }
}

@Composable
private fun ParallelErrorTitle() {
    Text(Localizer.localize("Two Books"))
}

/** Asks for the pair's languages again once the pending translation model is fetched. */
private fun refreshPairViews(pair: ReaderSessionState) {
    pair.refreshPages()
}

/** Declines the pending translation model; the pair is not asked about again. */
private fun disposePairSession(pair: ReaderSessionState) {
    pair.pageProvider.dismiss()
}

/**
 * Moves the divider by [step] arrow-key presses, 5 % of the space each, and calls [onChanged].
 */
private fun ParallelLayout.handleParallelDividerKey(step: Int, onChanged: () -> Unit) {
    // Each step moves the ratio by 5 percent; for example, ratio 0.5 with step -1 asks for 0.45.
    // Any bounds are left to `applySplitRatio`.
    applySplitRatio(ratio + step * 0.05)
    onChanged()
}

/** The divider's place as accessibility services read and set it. */
private object DividerSemantics {
    fun describeRatio(
        receiver: SemanticsPropertyReceiver,
        ratio: Double,
        setRatio: (Double) -> Unit,
        changed: () -> Unit,
    ) {
        // Exposes the ratio on a fixed 0..1 range. The set action applies the new value, reports
        // the change and returns true to mark the action handled.
        receiver.progressBarRangeInfo = ProgressBarRangeInfo(current = ratio.toFloat(), range = 0f..1f)
        receiver.setProgress { value ->
            setRatio(value.toDouble())
            changed()
            true
        }
    }
}
