package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.garrelia.core.model.ShortcutAction
import com.garrelia.core.reader.FormSession
import com.garrelia.core.reader.ReaderFormText
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The alpha byte 0x33 is 51 of 255, about 20% opacity.
 */
private val FieldBackground = Color(0x332F6FEB)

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
private fun readText(state: MutableState<String>) = state.value

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readTextAlt(state: MutableState<String>) = state.value

private fun writeTextAlt(state: MutableState<String>, value: String) {
    state.value = value
}

private fun createDisposableEffect(server: FormViewModel, scope: DisposableEffectScope): DisposableEffectResult =
    ServerDisposeEffect(server)

private fun readCurrentJob(state: State<CommandEntry?>) = state.value

// Closes the current entry's tab when it is loaded, otherwise the whole session.
private fun closeOrFinish(owner: LibraryController, current: State<CommandEntry?>) {
    val entry = readCurrentJob(current)
    if (entry != null && entry.isLoaded) {
        entry.controller.close(entry.bookTitle)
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
    // Once the user has confirmed, unsaved edits no longer block closing, so a second back
    // actually closes.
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
    // Returning true consumes the back event after opening the prompt; false lets the caller's
    // default back handling run.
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
    // Only the closeBook shortcut is handled here, and extra is ignored; every other action
    // returns false and passes through.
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
    // Without an entry there is no tab to attach handlers to.
    if (entry == null) return
    entry.controller.handlers[entry.bookTitle] = ReaderHandlers(
        ::alwaysFalse,
        onBack = { tryHandleBack(w, confirmed, showPrompt) },
        onShortcut = { action, extra -> onReaderAction(w, confirmed, showPrompt, owner, current, action, extra) },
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
    errorText: MutableState<String>,
    closeWhenDone: Boolean = false,
    action: suspend () -> Unit,
) {
    scope.launch {
        try {
            action()
            // Closing happens only after the action succeeds, so a failed action leaves the tab
            // open with its error shown.
            if (closeWhenDone) closeOrFinish(owner, current)
        } catch (e: Exception) {
            // Exceptions with a null message fall back to toString() so the error text is never
            // blank.
            writeText(errorText, e.message ?: e.toString())
        }
    }
}

private fun launchLoad(
    w: FormSession,
    scope: CoroutineScope,
    owner: LibraryController, current: State<CommandEntry?>,
    errorText: MutableState<String>, closeWhenDone: Boolean = false,
) {
    launchGuarded(scope, owner, current, errorText, closeWhenDone) { w.persistSave() }
}

private fun launchRecordTitle(
    owner: LibraryController, session: BookSession, w: FormSession,
    noticeText: MutableState<String>, scope: CoroutineScope, current: State<CommandEntry?>,
    errorText: MutableState<String>, closeWhenDone: Boolean = false,
) {
    launchGuarded(scope, owner, current, errorText, closeWhenDone) {
        val record = importBook(owner, session.book, w)
        // The notice is skipped when closing, since the view it would appear in is about to go
        // away.
        if (!closeWhenDone) writeTextAlt(noticeText, ReaderFormText.libraryCopyNotice(record.title))
    }
}

private fun launchExport(
    w: FormSession, session: BookSession, scope: CoroutineScope,
    owner: LibraryController, current: State<CommandEntry?>,
    errorText: MutableState<String>, locate: (String) -> File?,
) {
    launchGuarded(scope, owner, current, errorText) {
        val title = session.book.title
        val tmp = File(System.getProperty("java.io.tmpdir"), "calibre-reader-forms")
        val exported = w.exportPdf(title, tmp)
        try {
            // A null target means there is nowhere to copy to; the export is discarded without an
            // error.
            val target = locate(exported.name)
            if (target != null) {
                // The copy runs on the IO dispatcher and replaces any existing file at the target.
                withContext(Dispatchers.IO) { exported.copyTo(target, overwrite = true) }
            }
        } finally {
            // Nothing of the exported PDF is left behind in the temp dir.
            exported.parentFile.deleteRecursively()
        }
    }
}
