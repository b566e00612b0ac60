/*
 * Shows a PDF form that is served locally and filled in through the web browser, and saves the
 * answers, exports a filled copy or adds that copy to the library as a new book. PdfFormReader
 * creates a PdfFormServer for the session and opens its URL in the browser. It also follows the
 * server's form state to show progress or failure. The top bar, the overflow menu and the
 * unsaved-changes prompt all start their work through launchGuarded, which runs it in the
 * composable's coroutine scope and sends any exception to an error dialog. Back presses and the
 * close shortcut are registered again after each recomposition, and they open the prompt while the
 * form is dirty and Close was not chosen. AcroFormFieldsOver draws editable overlays for one
 * page's fields, writes each edit into a FormFieldState and then calls back.
 */
package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.FormSession
import com.garrelia.core.reader.ReaderFormText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.key
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.garrelia.core.reader.FormFieldState
import com.garrelia.core.reader.PdfFormField
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garrelia.core.model.ShortcutAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * Saves a copy of the book with the form answers filled in and adds the
 * copy to this library. Returns the imported record.
 */
suspend fun importBook(
    library: LibraryController,
    book: BookRecord,
    session: FormSession,
): BookRecord {
    // The derived title is passed to the export and is also set on the new record below, so the
    // copy differs from the source book by its title.
    val title = ReaderFormText.filledInTitle(book.title)
    // All form exports go under this one subfolder of the system temp dir; the finally block
    // removes the exported file's parent directory once the record has been built.
    val exportDir = File(System.getProperty("java.io.tmpdir"), "calibre-reader-forms")
    val copy = session.exportPdf(title, exportDir)
    // The record is read from the file on the IO dispatcher. Its metadata is then replaced with
    // the source book's authors, tags, languages, publisher and description, so only the title is
    // new.
    val imported = try {
        withContext(Dispatchers.IO) {
            library.createRecordFromFile(copy)
        }.copy(
            title = title,
            authors = book.authors,
            tags = book.tags,
            languages = book.languages,
            publisher = book.publisher,
            descriptionHTML = book.descriptionHTML,
        )
    } finally {
        // The exported file lives in its own temporary directory; drop it.
        copy.parentFile.deleteRecursively()
    }
    // The book is added and the dirty flag cleared only after export and import succeeded; if
    // either throws, the exception propagates, nothing is added and the session stays dirty.
    library.addBook(imported)
    session.clearDirty()
    return imported
}

/** "name.pdf" unless it is taken, then "name 2.pdf", "name 3.pdf", ... */
private fun nextFreeFile(directory: File, fileName: String): File {
    // Only picks a name and creates nothing. With form.pdf and form 2.pdf present, the loop tries
    // form.pdf, then form 2.pdf, and returns form 3.pdf. The counter starts at 2, so a first
    // duplicate is never numbered 1.
    var candidate = File(directory, fileName)
    var n = 2
    while (candidate.exists()) {
        candidate = File(directory, fileName.substringBeforeLast('.') + " $n." + fileName.substringAfterLast('.'))
        n++
    }
    return candidate
}


private val fieldBackgroundColor = Color(0x332F6FEB)

@Composable
fun PdfFormReader(session: BookSession) {
    val appState = LocalAppState.current
    // Keyed on the session, so a new session gets a new server, and the effects keyed on the
    // server below run again for it.
    val server = remember(session) { PdfFormServer(session.localFile) }
    // Every handler on this screen works on the server's page source; its state flow decides
    // between the failure body and the opening or open body.
    val w = server.pageSource
    val formState = w.state.collectAsState()
    val scope = rememberCoroutineScope()
    // True when no app could open the server URL; it is keyed on the session so a new session
    // starts without the message.
    val noAppFlag = remember(session) { mutableStateOf(false) }
    // menuOpen drives the overflow menu and dialogOpen the unsaved-changes prompt. confirmOpen is
    // set once Close is chosen in that prompt, and later back presses then skip it. secondaryText
    // and errorText each show their own dialog while they are non-null.
    val menuOpen = remember { mutableStateOf(false) }
    val dialogOpen = remember { mutableStateOf(false) }
    val confirmOpen = remember { mutableStateOf(false) }
    val secondaryText = remember { mutableStateOf<String?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }

    // Closes the server when it is replaced or when the screen leaves composition.
    DisposableEffect(server) { onDispose { server.close() } }
    // Opens the browser once per server. openUrl returning false sets the flag, which swaps the
    // instructions for the no-app message.
    LaunchedEffect(server) { noAppFlag.value = !BrowserLauncher.openUrl(server.url) }

    val host = LocalParallelState.current
    // The registered handlers read the host through this state, so they see the current entry even
    // when they were created during an earlier composition.
    val hostState = rememberUpdatedState(host)
    // Runs after every successful recomposition and replaces this book's key handler with lambdas
    // that hold the current states, so there is only one handler per book title.
    SideEffect {
        registerBackHandlers(host, w, confirmOpen, dialogOpen, appState, hostState)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF1C1C1E)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Takes the same path as the close shortcut: prompt while dirty and unconfirmed,
            // otherwise close.
            IconButton(
                onClick = {
                    onBackPressed(w, confirmOpen, dialogOpen, appState, hostState)
                }
            ) {
                UiStrings.backIcon()
            }
            Text(
                session.book.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Box(contentAlignment = Alignment.TopStart) {
                // Menu actions need a ready session, so the button stays disabled until the page
                // source reports ready.
                IconButton(
                    onClick = { menuOpen.value = true },
                    enabled = w.isReady
                ) {
                    UiStrings.moreIcon()
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false }
                ) {
                    // The argument order passes errorText as the items' status and secondaryText
                    // as recordPending, so failures reach the error dialog and the convert notice
                    // reaches the status dialog.
                    FormMenuItems(
                        scope,
                        hostState,
                        appState,
                        w,
                        session,
                        menuOpen,
                        errorText,
                        secondaryText
                    )
                }
            }
            // This save-icon button exports through a system save dialog; unlike the prompt's
            // buttons it never closes the reader.
            IconButton(
                onClick = { exportWithSaveDialog(w, session, scope, appState, hostState, errorText) },
                enabled = w.isReady
            ) {
                UiStrings.closeIcon()
            }
        }

        Box(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.widthIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Failed shows the warning and its reason only; every other state shows the
                // browser instructions, with a spinner added while Opening.
                val readerState = formState.value
                if (readerState is FormSession.FormState.Failed) {
                    Icon(
                        imageVector = Icons.Outlined.WarningAmber,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = Color(0xFFFF9F0A)
                    )
                    Text(
                        ReaderFormText.cannotOpenMessage(),
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White
                    )
                    Text(
                        readerState.reason,
                        textAlign = TextAlign.Center,
                        color = Color(0xFFAEAEB2)
                    )
                } else {
                    if (readerState is FormSession.FormState.Opening) {
                        CircularProgressIndicator(color = Color.White)
                        Text(
                            ReaderFormText.openingFormMessage(),
                            color = Color.White
                        )
                    }
                    // The no-app message carries the server URL so the user can open it by hand;
                    // while Opening, the text is smaller and grey because the spinner line above
                    // is the main message.
                    Text(
                        if (noAppFlag.value) {
                            Localizer.localize("No app on this device opens “%1\$@”.", server.url)
                        } else {
                            Localizer.localize("The form is open in your web browser: fill it in there, then save it here.")
                        },
                        textAlign = TextAlign.Center,
                        color = if (readerState is FormSession.FormState.Opening) Color(0xFFAEAEB2) else Color.White,
                        style = if (readerState is FormSession.FormState.Opening) {
                            MaterialTheme.typography.bodyMedium
                        } else {
                            MaterialTheme.typography.titleMedium
                        }
                    )
                }
                // Tries the browser again and updates the no-app flag with the result.
                TextButton(onClick = { toggleFlag(server, noAppFlag) }) {
                    UiStrings.chooseText()
                }
            }
        }
    }

    // Only the back handling opens this prompt, and only when the session is dirty and Close was
    // not chosen before.
    if (dialogOpen.value) {
        AlertDialog(
            onDismissRequest = { hideDialog(dialogOpen) },
            confirmButton = {
                FormDialogButtons(
                    scope, hostState, appState, w, session, dialogOpen, errorText, secondaryText, confirmOpen
                )
            },
            dismissButton = {
                FormDialogDismissButton(dialogOpen)
            },
            title = { UiStrings.dialogTitle() },
            text = { UiStrings.dialogText() }
        )
    }

    // Read once into a local, so the text lambda shows a stable non-null message.
    val errorValue = errorText.value
    if (errorValue != null) {
        AlertDialog(
            onDismissRequest = { dismissError(errorText) },
            confirmButton = { ErrorOkButton(errorText) },
            title = { UiStrings.errorTitle() },
            text = { MessageText(errorValue) }
        )
    }

    // Holds the library-copy notice from the convert action; OK or dismissing sets it back to
    // null.
    val noticeValue = secondaryText.value
    if (noticeValue != null) {
        AlertDialog(
            onDismissRequest = { dismissMessage(secondaryText) },
            confirmButton = { MessageOkButton(secondaryText) },
            title = { UiStrings.statusTitle() },
            text = { showLabel(noticeValue) }
        )
    }
}

// Translucent tint behind fields the user has not engaged yet.
private val FieldBackground = Color(0x332F6FEB)

// Lays the fillable form fields of one page over the rendered page, each one placed and
// sized from its page rect scaled by `pxPerPoint`.
// `revision` is not read; a new value only keeps the call from being skipped.
@Composable
fun AcroFormFieldsOver(
    entries: FormFieldState,
    page: Int,
    pxPerPoint: Float,
    revision: Int,
    typing: (PdfFormField, Boolean) -> Unit = { _, _ -> },
    changed: () -> Unit,
) {
    val density = LocalDensity.current
    // key ties each field's remembered focus and menu state to its id, so that state stays with
    // the field when the page's field list changes order.
    for (field in entries.fieldsOnPage(page)) key(field.id) {
        val rect = field.rect
        // The page rect in points times pxPerPoint gives pixels; the offset takes them as they are
        // and the size converts them to dp through the current density.
        val modifier = Modifier
            .offset { toScaledOffset(rect, pxPerPoint, this) }
            .size(
                with(density) { (rect.width * pxPerPoint).toFloat().toDp() },
                with(density) { (rect.height * pxPerPoint).toFloat().toDp() },
            )
        val modified = entries.isEdited(field)
        // Multiline fields use a fixed 12 pt. Other fields use 70 percent of the rect height,
        // capped at 12 pt, so a 10 pt high field gets 7 pt; at 2 px per point that is 14 px, then
        // turned into sp.
        val textSize = with(density) {
            (when (field.kind) {
                PdfFormField.FieldKind.multiline ->
                    12.0
                else ->
                    minOf(rect.height * 0.7, 12.0)
            } * pxPerPoint).toFloat().toSp()
        }
        when (field.kind) {
            PdfFormField.FieldKind.text,
            PdfFormField.FieldKind.multiline,
            PdfFormField.FieldKind.password,
            -> {
                // Kept per field through the key above; it also decides when the text and the
                // white background become visible.
                val focused = remember { mutableStateOf(false) }
                // Runs once per field id and reports the field's starting focus, which is false,
                // to the typing callback.
                DisposableEffect(field.id) {
                    typing(field, focused.value)
                    onDispose { }
                }
                // A field counts as engaged while focused or once edited; both cases switch the
                // text from transparent to black on white.
                val engaged = focused.value || modified
                // A field with no value yet is shown as empty text.
                val value = entries.valueOf(field) ?: ""
                val singleLine = field.kind != PdfFormField.FieldKind.multiline
                val visual =
                    if (field.kind == PdfFormField.FieldKind.password) PasswordVisualTransformation()
                    else VisualTransformation.None

                // The text stays transparent until the field is focused or modified.
                BasicTextField(
                    value = value, onValueChange = {
                        commitText(field, entries, changed, it)
                    },
                    modifier = modifier.background(if(engaged) Color.White else FieldBackground,).onFocusChanged{
                        // The local flag and the typing callback are updated on every focus event
                        // the modifier delivers.
                        focused.value = it.isFocused
                        typing(field, it.isFocused)
                    }.
                    semantics {
                        // Read-only fields add a suffix to the spoken name, because the field
                        // still appears but rejects edits.
                        contentDescription =
                            if (field.readOnly) "${field.name}, read-only" else field.name
                    },
                    readOnly = field.readOnly,
                    textStyle = TextStyle(color = if (engaged) Color.Black else Color.Transparent, fontSize = textSize),
                    singleLine = singleLine,
                    visualTransformation = visual,
                    cursorBrush = SolidColor(Color.Black),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxSize().padding(horizontal = 2.dp),
                            contentAlignment = if (field.kind == PdfFormField.FieldKind.multiline) Alignment.TopStart else Alignment.CenterStart) {
                            inner()
                        }
                    }
                )
            }

            // Checkboxes and radio buttons share one box and differ only in semantics role,
            // description and drawn mark.
            PdfFormField.FieldKind.checkbox, PdfFormField.FieldKind.radio -> {
                val checked = entries.isOn(field)
                val role =
                    if (field.kind == PdfFormField.FieldKind.radio) Role.RadioButton else Role.Checkbox
                // The box is disabled for read-only fields. While the field is unedited it shows
                // only the tint, even when the value is on.
                Box(
                    modifier.background(if (modified) Color.White else FieldBackground)
                        .toggleable(value = checked, enabled = !field.readOnly, role = role) {
                            // The toggle is written to the entries before the change callback
                            // runs, so the callback sees the new value.
                            entries.toggle(field)
                            changed()
                        }.semantics {
                        contentDescription = (if (field.kind == PdfFormField.FieldKind.radio) "radio button" else "checkbox") +
                                (if (field.readOnly) ", read-only" else "")
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    // Only user-set marks are drawn.
                    if (modified && checked) {
                        // A box that is on but unedited draws no mark, so only the marks the user
                        // set are visible over the page.
                        Canvas(Modifier.fillMaxSize()) {
                            drawFieldIndicator(field, this)
                        }
                    }
                }
            }
            // Choice fields open a menu on click; read-only fields cannot be clicked.
            PdfFormField.FieldKind.choice -> {
                val expanded = remember { mutableStateOf(false) }
                Box(
                    modifier
                        .background(if (modified) Color.White else FieldBackground)
                        .clickable(enabled = !field.readOnly) { expanded.value = true }.semantics(mergeDescendants = true) {
                            contentDescription = field.name
                        },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // An unedited choice shows only the tint, and the current value appears only
                    // after the user has changed it.
                    if (modified) {
                        Text(
                            entries.valueOf(field) ?: "",
                            modifier = Modifier.padding(horizontal = 2.dp),
                            color = Color.Black,
                            fontSize = textSize,
                            maxLines = 1
                        )
                    }
                    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                        // Optional fields get a clear item that stores an empty string; required
                        // fields can only be set to one of their options.
                        if (!field.required) {
                            DropdownMenuItem(text = { Text("(clear)") }, onClick = {
                                entries.setValue(field, "")
                                expanded.value = false
                                changed()
                            })
                        }
                        // Each option writes its text as the value, closes the menu and then
                        // reports the change.
                        field.options.forEach { option ->
                            DropdownMenuItem(text = { Text(option) }, onClick = {
                                entries.setValue(field, option)
                                expanded.value = false
                                changed()
                            })
                        }
                    }
                }
            }
        }
    }
}


// Thin accessors for the reader's view state.
private fun readReaderState(state: State<FormSession.FormState>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagAlt(state: MutableState<Boolean>) = state.value

private fun writeFlagAlt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagOther(state: MutableState<Boolean>) = state.value

private fun writeFlagOther(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagThird(state: MutableState<Boolean>) = state.value

private fun writeFlagThird(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// String-typed dialog state (prompt/error text).
private fun readText(state: MutableState<String?>) = state.value

private fun writeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readTextAlt(state: MutableState<String?>) = state.value

private fun writeTextAlt(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun createDisposableEffect(server: PdfFormServer, scope: DisposableEffectScope): DisposableEffectResult =
    ServerDisposeEffect(server)

private fun readCurrentJob(state: State<CommandEntry?>) = state.value

// Closes the current entry's tab when it is loaded, otherwise the whole session.
private fun closeOrFinish(owner: LibraryController, current: State<CommandEntry?>) {
    // A null entry or one that is not loaded closes the whole session; a loaded entry closes only
    // its own book through its controller.
    val entry = readCurrentJob(current)
    if (entry != null && entry.loaded) {
        entry.controller.closeBook(entry.bookTitle)
    } else {
        owner.closeSession()
    }
}

// Unconfirmed unsaved edits open the prompt instead of closing.
private fun handleReaderBack(
    w: FormSession,
    confirmed: MutableState<Boolean>,
    showPrompt: MutableState<Boolean>,
    owner: LibraryController,
    current: State<CommandEntry?>,
) {
    // While the form is dirty and Close was not chosen, the prompt opens and nothing closes;
    // otherwise the tab or session closes at once.
    if (w.dirty.value && !readFlagThird(confirmed)) {
        writeFlagOther(showPrompt, true)
        return
    }
    closeOrFinish(owner, current)
}

private fun tryHandleBack(
    w: FormSession,
    confirmed: MutableState<Boolean>,
    showPrompt: MutableState<Boolean>,
): Boolean {
    // Returns true only when it opened the prompt; false means nothing was done here.
    if (w.dirty.value && !readFlagThird(confirmed)) {
        writeFlagOther(showPrompt, true)
        return true
    }
    return false
}

private fun onReaderAction(
    w: FormSession,
    confirmed: MutableState<Boolean>,
    showPrompt: MutableState<Boolean>,
    owner: LibraryController,
    current: State<CommandEntry?>,
    action: ShortcutAction,
    extra: Int?,
): Boolean {
    // Only the close-book action is handled, through the same prompt check as the back button, and
    // the extra value is ignored; every other action returns false.
    if (action == ShortcutAction.closeBook) {
        handleReaderBack(w, confirmed, showPrompt, owner, current)
        return true
    }
    return false
}

// Registers the back and close-shortcut handlers for the entry's tab.
private fun registerBackHandlers(
    entry: CommandEntry?,
    w: FormSession,
    confirmed: MutableState<Boolean>,
    showPrompt: MutableState<Boolean>,
    owner: LibraryController,
    current: State<CommandEntry?>,
) {
    // Without a host entry nothing is registered.
    if (entry == null) return
    // The map is keyed by book title, so each registration replaces the previous handler for the
    // same title.
    entry.controller.keyHandlers[entry.bookTitle] = ActionMenuItem(
        ::alwaysFalse,
        closing = { tryHandleBack(w, confirmed, showPrompt) },
        act = { action, extra -> onReaderAction(w, confirmed, showPrompt, owner, current, action, extra) },
    )
}

private fun alwaysFalse(): Boolean = false

private fun onBackPressed(
    w: FormSession,
    confirmed: MutableState<Boolean>,
    showPrompt: MutableState<Boolean>,
    owner: LibraryController,
    current: State<CommandEntry?>,
) {
    handleReaderBack(w, confirmed, showPrompt, owner, current)
}

private fun turnFlagOn(state: MutableState<Boolean>) = writeFlagAlt(state, true)

private fun turnFlagOff(state: MutableState<Boolean>) = writeFlagAlt(state, false)

/**
 * Runs [action] in [scope]; any failure is shown in [errorText]. After success the
 * entry (or session) is closed when [closeWhenDone] is set.
 */
private fun launchGuarded(
    scope: CoroutineScope,
    owner: LibraryController,
    current: State<CommandEntry?>,
    errorText: MutableState<String?>,
    closeWhenDone: Boolean = false,
    action: suspend () -> Unit,
) {
    // Any Exception from the action lands in the error dialog, and nothing is closed then.
    scope.launch {
        try {
            action()
            // Closing happens only after the action finished without throwing.
            if (closeWhenDone) closeOrFinish(owner, current)
        } catch (e: Exception) {
            // A message-less exception still shows its class name through toString.
            writeText(errorText, e.message ?: e.toString())
        }
    }
}

private fun launchLoad(
    w: FormSession,
    scope: CoroutineScope,
    owner: LibraryController, current: State<CommandEntry?>,
    errorText: MutableState<String?>, closeWhenDone: Boolean = false,
) {
    // Saves the answers back through the form session; the menu leaves the reader open, the prompt
    // closes it after the save.
    launchGuarded(scope, owner, current, errorText, closeWhenDone) { w.persistSave() }
}

private fun launchRecordTitle(
    owner: LibraryController, session: BookSession, w: FormSession,
    noticeText: MutableState<String?>, scope: CoroutineScope, current: State<CommandEntry?>,
    errorText: MutableState<String?>, closeWhenDone: Boolean = false,
) {
    launchGuarded(scope, owner, current, errorText, closeWhenDone) {
        // On the closing path no notice is set, because the reader is being closed.
        val record = importBook(owner, session.book, w)
        if (!closeWhenDone) writeTextAlt(noticeText, ReaderFormText.libraryCopyNotice(record.title))
    }
}

private fun launchExport(
    w: FormSession, session: BookSession, scope: CoroutineScope,
    owner: LibraryController, current: State<CommandEntry?>,
    errorText: MutableState<String?>, locate: (String) -> File?,
) {
    // Never closes the reader; closeWhenDone keeps its default of false here.
    launchGuarded(scope, owner, current, errorText) {
        val title = session.book.title
        val tmp = File(System.getProperty("java.io.tmpdir"), "calibre-reader-forms")
        // Exports under the book's own title into the shared temp subfolder; the caller chooses
        // the final location from the exported file's name.
        val exported = w.exportPdf(title, tmp)
        try {
            // A null target means the user cancelled. No copy is made, but the temporary export is
            // still removed.
            val target = locate(exported.name)
            if (target != null) {
                // The copy overwrites the target. The folder route picks a free name first, while
                // the save dialog may name an existing file.
                withContext(Dispatchers.IO) { exported.copyTo(target, overwrite = true) }
            }
        } finally {
            // Nothing of the exported PDF is left behind in the temp dir.
            exported.parentFile.deleteRecursively()
        }
    }
}

/** Entries of the form reader's overflow menu; each one closes the menu before starting its action. */
@Composable
private fun ColumnScope.FormMenuItems(
    scope: CoroutineScope,
    formState: State<FormUiState>,
    appState: AppState,
    formSession: FormSession,
    bookSession: BookSession,
    menuExpanded: MutableState<Boolean>,
    status: MutableState<String?>,
    recordPending: MutableState<String?>,
) {
    // Saves in place and leaves the reader open.
    DropdownMenuItem(text = { Text("Fill form") }, onClick = {
        menuExpanded.value = false
        launchLoad(formSession, scope, appState, formState, status)
    })
    // Adds the filled copy to the library and then shows the status dialog with its title.
    DropdownMenuItem(text = { Text("Convert to book") }, onClick = {
        menuExpanded.value = false
        launchRecordTitle(appState, bookSession, formSession, recordPending, scope, formState, status)
    })
    // Exports to a folder the user picks.
    DropdownMenuItem(text = { Text("Export form") }, onClick = {
        menuExpanded.value = false
        launchExport(formSession, bookSession, scope, appState, formState, status) { name ->
            // Ask for a folder and pick a name there that does not overwrite an existing file.
            val dir = chooseFolder(ReaderFormText.exportToFolderLabel())
            // A cancelled folder choice yields null, so nothing is copied.
            if (dir != null) nextFreeFile(dir, name) else null
        }
    })
}

/** Exports through a save dialog that suggests the export's file name. */
private fun exportWithSaveDialog(
    formSession: FormSession,
    bookSession: BookSession,
    scope: CoroutineScope,
    appState: AppState,
    formState: State<FormUiState>,
    status: MutableState<String?>,
) {
    // The save dialog suggests the exported file's name; a null file on cancel yields no target
    // and no copy.
    launchExport(formSession, bookSession, scope, appState, formState, status) { name ->
        createFileDialog(ReaderFormText.saveFormLabel(), java.awt.FileDialog.SAVE).apply { file = name; isVisible = true }.let { d -> d.file?.let { File(d.directory, it) } }
    }
}

/** Opens the exported document with the system and flags the failure when that did not work. */
private fun openExported(document: File, openFailed: MutableState<Boolean>) {
    // The flag is overwritten with each result, so a later successful open clears it.
    openFailed.value = !BrowserLauncher.openUrl(document.toURI().toString())
}

private fun hideDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
}

/** Action buttons of the form dialog; each one hides the dialog before starting its action. */
@Composable
private fun FormDialogButtons(
    scope: CoroutineScope,
    formState: State<FormUiState>,
    appState: AppState,
    formSession: FormSession,
    bookSession: BookSession,
    dialogVisible: MutableState<Boolean>,
    status: MutableState<String?>,
    recordPending: MutableState<String?>,
    closing: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Saves, then closes the tab or session once the save succeeded; a failure leaves the
        // reader open with the error dialog.
        TextButton(onClick = {
            dialogVisible.value = false
            launchLoad(formSession, scope, appState, formState, status, true)
        }) {
            Text("Fill form")
        }
        // Imports the filled copy and then closes; no status notice is shown on this path.
        TextButton(onClick = {
            dialogVisible.value = false
            launchRecordTitle(appState, bookSession, formSession, recordPending, scope, formState, status, true)
        }) {
            Text("Convert to book")
        }
        // Discards the edits: sets the confirm flag so later back handling skips the prompt, then
        // closes at once without saving.
        TextButton(onClick = {
            dialogVisible.value = false
            closing.value = true
            closeOrFinish(appState, formState)
        }) {
            Text("Close")
        }
    }
}

@Composable
private fun FormDialogDismissButton(dialogVisible: MutableState<Boolean>) {
    TextButton(onClick = { dialogVisible.value = false }) {
        Text("Cancel")
    }
}

private fun dismissMessage(message: MutableState<String?>) {
    message.value = null
}

@Composable
private fun MessageOkButton(message: MutableState<String?>) {
    TextButton(onClick = { message.value = null }) {
        Text("OK")
    }
}

@Composable
private fun MessageText(text: String) {
    Text(text)
}

private fun dismissError(error: MutableState<String?>) {
    error.value = null
}

@Composable
private fun ErrorOkButton(error: MutableState<String?>) {
    TextButton(onClick = { error.value = null }) {
        Text("OK")
    }
}

private fun clearText(state: MutableState<String?>) = writeText(state, null)

/** Shows [text] as a label. */
@Composable
private fun showLabel(text: String) {
    Text(text)
}

/** No-op focus callback. */
private fun opponentsEnabled(field: PdfFormField, current: Boolean) {}

/** Converts a widget rect's origin to a pixel offset at the given scale. */
private fun toScaledOffset(rect: com.garrelia.core.markup.PageRect, scale: Float, density: Density) =
    IntOffset((rect.minX * scale).toInt(), (rect.minY * scale).toInt())

private fun getFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setFocused(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun focusEffect(
    field: PdfFormField,
    onFocusChanged: (PdfFormField, Boolean) -> Unit,
    focused: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult =
    scope.onDispose {
        // On dispose, a field that is still marked focused is reported once as unfocused.
        if (getFocused(focused)) onFocusChanged(field, false)
    }

private fun onFocusChanged(
    field: PdfFormField,
    onFocusChanged: (PdfFormField, Boolean) -> Unit,
    focused: MutableState<Boolean>,
    focusState: FocusState,
) {
    // Reports only real changes, so repeated events with the same focus do not reach the callback
    // twice.
    if (getFocused(focused) != focusState.isFocused) {
        setFocused(focused, focusState.isFocused)
        onFocusChanged(field, focusState.isFocused)
    }
}

private fun applyContentDescription(
    field: PdfFormField,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = field.name
}

private fun commitText(
    field: PdfFormField,
    formState: FormFieldState,
    commit: () -> Unit,
    text: String,
) {
    // Single-line fields drop every newline, then the text is cut to maxLength when the field has
    // one. With maxLength 5, a single-line "ab\ncdefg" becomes "abcdefg" and then "abcde".
    val clipped =
        if (field.kind == PdfFormField.FieldKind.multiline) text
        else text.replace("\n", "")
    val committed = field.maxLength?.let { clipped.take(it) } ?: clipped
    // The value is stored before the commit callback runs, so the callback sees the new text.
    formState.setValue(field, committed)
    commit()
}

@androidx.compose.runtime.Composable
private fun fieldContentBox(
    field: PdfFormField,
    content: @Composable () -> Unit,
) {
    Box(
        contentAlignment =
            if (field.kind == PdfFormField.FieldKind.multiline) Alignment.TopStart
            else Alignment.CenterStart,
        modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp),
    ) {
        content()
    }
}

private fun onSelectionChanged(
    formState: FormFieldState,
    field: PdfFormField,
    commit: () -> Unit,
    shift: Boolean,
) {
    // The shift argument is not read; the toggle and commit happen the same way either way.
    formState.toggle(field)
    commit()
}

private fun applyFieldSemantics(
    field: PdfFormField,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = field.name
}

private fun drawFieldIndicator(
    field: PdfFormField,
    drawScope: DrawScope,
) {
    // Sizes come from the smaller side of the box, so the mark stays square in wide or tall boxes.
    val w = drawScope.size.width
    val h = drawScope.size.height
    val n = minOf(w, h)
    val center = drawScope.center
    if (field.kind == PdfFormField.FieldKind.radio) {
        // Radio buttons get a filled dot of 30 percent of the smaller side, so a 20 by 30 box gets
        // a radius of 6.
        drawScope.drawCircle(
            color = Color.Black,
            radius = n * 0.3f,
            center = center,
        )
    } else {
        // Checkboxes get a two-stroke check mark around the center. The stroke is 13 percent of
        // the smaller side but at least 1.5 px, so a 20 px box gets 2.6 px and a 10 px box gets
        // 1.5 px instead of 1.3.
        drawScope.drawPath(
            path =
                Path().apply {
                    moveTo(center.x - n * 0.32f, center.y + n * 0.02f)
                    lineTo(center.x - n * 0.08f, center.y + n * 0.26f)
                    lineTo(center.x + n * 0.34f, center.y - n * 0.26f)
                },
            color = Color.Black,
            style =
                Stroke(
                    width = maxOf(1.5f, n * 0.13f),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
        )
    }
}

private fun getMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun openMenu(state: MutableState<Boolean>) = setMenuOpen(state, true)

private fun applyValueSemantics(
    field: PdfFormField,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = field.name
}

private fun closeMenu(state: MutableState<Boolean>) = setMenuOpen(state, false)

/** One menu item per option of a choice field. */
@Composable
private fun ColumnScope.fieldOptionItems(
    field: PdfFormField,
    formState: FormFieldState,
    commit: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    field.options.forEach { option ->
        DropdownMenuItem(
            text = { Text(option) },
            onClick = { selectOption(formState, field, option, commit, menuOpen) },
        )
    }
}

private fun selectOption(
    formState: FormFieldState,
    field: PdfFormField,
    option: String,
    commit: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // The menu closes before the value is written and the commit callback runs.
    setMenuOpen(menuOpen, false)
    formState.setValue(field, option)
    commit()
}

/** The entry of the reader session the form is shown in, under the name the menu reads it by. */
private typealias FormUiState = CommandEntry?

/** Icons and texts of the form screen. */
private object UiStrings {
    @Composable
    fun backIcon() = Icon(Icons.AutoMirrored.Outlined.ArrowBack, Localizer.localize("Back"))

    @Composable
    fun moreIcon() = Icon(Icons.Outlined.MoreVert, Localizer.localize("More"))

    // The top bar's export button shows the save icon with the save-form label, despite this
    // function's name.
    @Composable
    fun closeIcon() = Icon(Icons.Outlined.Save, ReaderFormText.saveFormLabel())

    // Label of the body's button that opens the form page in the browser again.
    @Composable
    fun chooseText() = Text(Localizer.localize("Open It in the Browser Again"))

    @Composable
    fun dialogTitle() = Text(ReaderFormText.saveChangesPrompt())

    @Composable
    fun dialogText() = Text(ReaderFormText.saveExplanation())

    @Composable
    fun errorTitle() = Text(ReaderFormText.saveFailedMessage())

    @Composable
    fun statusTitle() = Text(ReaderFormText.savedAsCopyMessage())
}

/** Opens the form page in the browser again; the flag says when no app could open it. */
private fun toggleFlag(server: PdfFormServer, noAppFlag: MutableState<Boolean>) {
    // Opens the same server URL again and overwrites the flag, so a successful retry removes the
    // no-app message.
    noAppFlag.value = !BrowserLauncher.openUrl(server.url)
}
