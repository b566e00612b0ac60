/*
 * Composable desktop UI for reading two books side by side and for picking the second book.
 * LayoutParallelPages sizes each book's pane from the reader's zoom split, gives every pane its
 * own LocalParallelState entry and hands measuring to a remembered policy. Tool-bar buttons inside
 * a pane read that entry back, so BesideButton shows the pair menu when paired and a per-book menu
 * otherwise. In the picker, each row's click launches an open on a coroutine scope and then calls
 * a done callback. A nullable pending pair held in MutableState is shared by the rows and the
 * confirm and cancel buttons, and those buttons reset it to null.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.ReaderLayout
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.clickable
import kotlinx.coroutines.launch

/**
 * Defaults to null, so code outside a pane provider sees no parallel state; LayoutParallelPages
 * provides one entry per book pane.
 */
val LocalParallelState = compositionLocalOf<ReaderSessionEntry?> { null }

@Composable
internal fun PairMenuButton(
    pair: ReaderSession,
    pane: String?,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    touched: () -> Unit = {},
) {
    val app = LocalAppState.current
    val reader = pair.reader
    // Remembered so the open flag survives recomposition; MenuOpenOverBooks receives its current
    // value on every recomposition.
    val opened = remember { mutableStateOf(false) }
    MenuOpenOverBooks(opened.value, pair)

    Box(contentAlignment = Alignment.TopStart) {
        // touched runs before the flag is set, so a caller's hook sees the click before the menu
        // opens.
        IconButton(onClick = { touched(); opened.value = true }, modifier = modifier) {
            TwoBooksIcon(icon, tint)
        }
        DropdownMenu(expanded = opened.value, onDismissRequest = { opened.value = false }) {
            // The content gets the open flag, so it can close the menu itself.
            PairMenuContent(reader, pair, pane, app, opened)
        }
    }
}

/** Tool-bar entry to the parallel pair: the pair's menu button while paired, otherwise a menu for the current
 * book. Draws nothing without a parallel state. */
@Composable
fun BesideButton(tint: Color) {
    val parallel = LocalParallelState.current ?: return
    if (parallel.isPaired) {
        PairMenuButton(parallel.controller, parallel.title, Icons.Outlined.ViewColumn, tint)
        return
    }
    // When the book is not paired, the current book record and the tint's packed colour bits as a
    // Long go to the three-argument BesideButton overload.
    val current = parallel.controller.findCurrentRecord()
    BesideButton(current, parallel, tint.value.toLong())
}


/**
 * Zero, so the gap takes no space and splitable equals the full extent even in two-page mode.
 */
private val MenuSpacing: Dp = 0.dp

@Composable
internal fun LayoutParallelPages(session: ReaderSession, reader: ReaderLayout, appState: AppState,
                           bookSession: BookSession) {
    val density = LocalDensity.current
    BoxWithConstraints {
        // The value is unused; reading it here only ties this content to the revision, so the
        // panes are rebuilt when it changes.
        session.revision

        val width = maxWidth
        val height = maxHeight

        // Restarts the scroll action whenever the available width or height changes; the action
        // receives the sizes as plain dp floats.
        LaunchedEffect(width, height, PageScrollAction(reader, width.value, height.value))

        // Relaunched when the number of books or the first book's key changes, so replacing the
        // leading book reloads even if the count stays the same.
        LaunchedEffect(session.books.size, session.books.firstOrNull()?.book?.key, BookSelectionLoader(session, appState))

        // Keyed only on the session, so width and height are captured at launch and a resize alone
        // does not relaunch it.
        LaunchedEffect(session, BookCloseHandler(reader, width.value, height.value, bookSession, appState, session))

        // A swapped reader stacks the panes top to bottom and splits the height; otherwise they
        // sit left to right and extent is the width.
        val horizontal = !reader.isSwapped
        // Two-page mode needs exactly two books and reader.hasTwoPages; with one book, or three,
        // each pane gets the full extent.
        val twoPages = session.books.size == 2 && reader.hasTwoPages
        val extent = if (horizontal) maxWidth else maxHeight
        val gap = if (twoPages) MenuSpacing else 0.dp
        val splitable = extent - Dp(gap.value)

        // Rebuilt only when one of these keys changes; zoom is not a key, so any use of it goes
        // through the reader passed in.
        val policy = remember(session, reader, horizontal, gap, twoPages) {
            PagesLayoutPolicy(session, reader, horizontal, gap.value, twoPages)
        }

        // Children are the panes in book order, then the divider when two pages are shown; the
        // remembered policy measures them, and the divider gets the split length in pixels.
        Layout(
            content = {
                session.books.forEachIndexed { idx, st ->
                    key(st.book.key) {
                        // The pane sits under key(book key), so its composed state follows its
                        // book when the list reorders.
                        val bookKey = st.book.key
                        val lead = idx == 0
                        val dpt = if (twoPages) {
                            // The lead book gets zoom and the other book gets the remainder: with
                            // an extent of 800dp and zoom 0.6, the panes are 480dp and 320dp.
                            val fraction = if (lead) reader.zoom else 1 - reader.zoom
                            splitable * fraction.toFloat()
                        } else {
                            extent
                        }
                        // With no selected page both panes count as focused, so both get the
                        // accent edge below.
                        val focused = reader.selectedPage == null || reader.selectedPage == bookKey
                        val w = width
                        val h = height

                        // state and hint are passed only when their id matches this book, so the
                        // other pane receives null.
                        val entry = CommandEntry(session, bookKey, twoPages,
                            focused,
                            state = reader.state?.takeIf { it.id == bookKey },
                            hint = reader.hint?.takeIf { it.id == bookKey })

                        Box(modifier = Modifier
                            .clipToBounds()
                            .background(MaterialTheme.colorScheme.surface)
                            .pointerInput(bookKey, TapGestureHandler(reader, bookKey)),
                            contentAlignment = if (lead) Alignment.TopStart else Alignment.BottomEnd) {

                            // The inner box ignores incoming constraints and takes its computed
                            // share, anchored top-start for the lead pane and bottom-end for the
                            // other; the outer clipToBounds trims whatever overflows the size the
                            // policy gives.
                            Box(modifier = Modifier
                                .wrapContentSize(if (lead) Alignment.TopStart else Alignment.BottomEnd, unbounded = true)
                                .requiredSize(
                                    width = if (horizontal) dpt else w,
                                    height = if (horizontal) h else dpt
                                ), contentAlignment = Alignment.TopStart) {

                                CompositionLocalProvider(LocalParallelState provides entry) {
                                    BookPaneView(st)
                                }
                            }

                            // Draws a 2dp primary-coloured edge on the side facing the split: the
                            // end of the lead pane and the start of the second when horizontal,
                            // bottom and top when stacked.
                            if (twoPages && focused) {
                                val ed = if (horizontal) {
                                    if (lead) Alignment.CenterEnd else Alignment.CenterStart
                                } else {
                                    if (lead) Alignment.BottomCenter else Alignment.TopCenter
                                }
                                Box(modifier = Modifier
                                    .align(ed)
                                    .let {
                                        if (horizontal) it.width(2.dp).fillMaxHeight()
                                        else it.height(2.dp).fillMaxWidth()
                                    }
                                    .background(MaterialTheme.colorScheme.primary))
                            }
                        }
                    }
                }
                if (twoPages) DesktopReaderUi.ParallelDivider(session, horizontal, with(density) { splitable.toPx() })
            },
            measurePolicy = policy
        )

        // Shown whenever there are two books, even when two-page mode is off.
        if (session.books.size == 2) {
            LanguagesBar(session, Modifier.align(Alignment.BottomCenter))
        }
        // While progressText is non-null, a rounded label near the top shows the localized opening
        // message with that text inserted.
        session.progressText?.let {
            Text(Localizer.localize("Opening “%1\$@”", it),
                modifier = Modifier
                    .align(Alignment.TopCenter).padding(top = 64.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xCC000000))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
    }
}


/** The text typed into the picker's filter box. */
var MutableState<String>.searchText: String
    get() = value
    set(value) {
        this.value = value
    }

/** The picker's chosen book together with its paired string. */
var MutableState<Pair<BookRecord, String>?>.selected: Pair<BookRecord, String>?
    get() = value
    set(value) {
        this@selected.value = value
    }

/** The text button shown in the read-beside dialog. */
@Composable
internal fun ReadBesideDialogButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text = Localizer.localize("Cancel"))
    }
}

/**
 * A searchable picker listing the library's books: the suggested ones first (when there are any),
 * then all matching books. Each book is drawn by [BookRow].
 */
@Composable
private fun BookPickerContent(
    searchText: MutableState<String>,
    scope: CoroutineScope,
    session: ReaderSession,
    record: BookRecord,
    onDone: () -> Unit,
    selected: MutableState<Pair<BookRecord, String>?>,
    related: List<BookRecord>,
    allBooks: List<BookRecord>,
) {
    Column(
        modifier = Modifier.width(460.dp).height(520.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = searchText.searchText,
            onValueChange = { searchText.searchText = it },
            placeholder = {
                Text(text = Localizer.localize("Search books"))
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Every row shares the same scope, session, anchor record, done callback and pending
        // state; only the item differs.
        val row: @Composable ((BookRecord) -> Unit) = { item ->
            BookRow(scope, session, record, onDone, selected, item)
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            // Suggested books get their own section above the full list.
            if (related.isNotEmpty()) {
                // This heading and the All Books one appear only when there are suggestions;
                // otherwise the full list starts at the top with no heading.
                Text(
                    text = Localizer.localize("Suggested"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                related.forEach { row(it) }
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                Text(
                    text = Localizer.localize("All Books"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The empty message then stands alone, since the loop below draws nothing.
            if (allBooks.isEmpty()) {
                Text(
                    text = Localizer.localize("No books found."),
                    modifier = Modifier.padding(12.dp),
                )
            }
            allBooks.forEach { row(it) }
        }
    }
}


/**
 * One clickable entry per book: the title, then the authors joined with commas only when that list
 * is non-empty; a click opens this book beside selected.
 */
@Composable
private fun BookRow(
    scope: CoroutineScope,
    readBeside: ReadBesideState,
    selected: BookRecord,
    onDone: () -> Unit,
    pending: MutableState<Pair<BookRecord, String>?>,
    book: BookRecord,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clickable { launchBookAction(scope, readBeside, selected, book, onDone, pending) }
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(book.title, style = MaterialTheme.typography.bodyLarge)
        if (book.authors.isNotEmpty()) {
            Text(
                book.authors.joinToString(", "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Opens the chosen book beside the selected one on the given scope.
private fun launchBookAction(
    scope: CoroutineScope,
    readBeside: ReadBesideState,
    selected: BookRecord,
    book: BookRecord,
    onDone: () -> Unit,
    pending: MutableState<Pair<BookRecord, String>?>,
) {
    // onDone runs inside the coroutine after openBooks returns, so the caller hears of completion
    // only once the open finishes, and not at all if openBooks throws.
    scope.launch {
        readBeside.openBooks(selected, book, pending)
        onDone()
    }
}

private fun clearSelection(state: MutableState<Pair<BookRecord, String>?>) {
    state.value = null
}

/**
 * Cancelling only drops the pending pair; nothing else is reset.
 */
private fun dismiss(state: MutableState<Pair<BookRecord, String>?>) {
    clearSelection(state)
}

/**
 * Clears the pending pair first, then calls onDone, then opens record on its own rather than the
 * book held in the pending pair.
 */
private fun onActionConfirmed(
    onDone: () -> Unit,
    readBeside: ReadBesideState,
    record: BookRecord,
    pending: MutableState<Pair<BookRecord, String>?>,
) {
    pending.value = null
    onDone()
    readBeside.openBook(record)
}

@Composable
internal fun ActionButton(
    onDone: () -> Unit,
    readBeside: ReadBesideState,
    record: BookRecord,
    pending: MutableState<Pair<BookRecord, String>?>,
) {
    // Confirming goes through onActionConfirmed, so the pending pair is cleared before the book
    // opens.
    TextButton(
        onClick = { onActionConfirmed(onDone, readBeside, record, pending) },
    ) { Text("Open") }
}

@Composable
internal fun CancelButton(state: MutableState<Pair<BookRecord, String>?>) {
    TextButton(
        onClick = { dismiss(state) },
    ) { Text("Cancel") }
}

@Composable
private fun MessageText(text: String) {
    Text(text)
}
