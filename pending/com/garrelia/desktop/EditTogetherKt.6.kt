package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.DirectTransfer
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.SharedDoc
import com.garrelia.core.readers.SharedLink
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as TextLabel

private fun setSearchText2(state: MutableState<String>, s: String) {
    setEmailInput(state, s)
}

@Composable
private fun renderSearchLabel(link: SharedLink?, b1: ReadersSession) {
    TextLabel(
        if (link == null && b1.getClubs().isNotEmpty()) Localizer.localize("Search Friends and Clubs")
        else Localizer.localize("Search Friends")
    )
}

private fun setPersonAccessFlag(person: ReadersPerson, state: MutableState<Map<Int, String>>, z: Boolean) {
    // Checking grants "edit" at once. Unchecking removes the person's entry instead of storing
    // "view".
    setLabels(state, if (z) getLabels(state) + (person.getId() to "edit") else getLabels(state) - person.getId())
}

private fun togglePersonAccess(person: ReadersPerson, s: String, state: MutableState<Map<Int, String>>) {
    // Any stored role other than "edit" flips to "edit".
    setLabels(state, getLabels(state) + (person.getId() to if (s == "edit") "view" else "edit"))
}

@Composable
private fun personAccessLabel(s: String, scope: RowScope) {
    TextLabel(permissionLabel(s))
}

private fun setClubAccessView(club: ReadersClub, state: MutableState<Pair<Int, String>?>, z: Boolean) {
    // Clubs start at "view", while people start at "edit". Unchecking clears the single pending
    // club.
    setPendingPair(state, if (z) club.getId() to "view" else null)
}

private fun toggleClubAccess(club: ReadersClub, state: MutableState<Pair<Int, String>?>) {
    val integer = club.getId()
    val pair = getPendingPair(state)
    // The current pending pair must be set, or this throws. Any role other than "edit" flips to
    // "edit".
    setPendingPair(state, integer to if (pair!!.second == "edit") "view" else "edit")
}

@Composable
private fun clubAccessLabel(state: MutableState<Pair<Int, String>?>, scope: RowScope) {
    val pair = getPendingPair(state)
    // Throws unless a pending club pair has been set.
    TextLabel(permissionLabel(pair!!.second))
}

private fun dispatchOpenDoc(k1: NavigationState, doc: SharedDoc) {
    k1.addItem(DesktopScreen.SharedDocument(doc.getId()))
}

@Composable
private fun sharedDocTitle(doc: SharedDoc) {
    TextLabel(doc.getTitle())
}

@Composable
private fun sharedDocSubtitle(doc: SharedDoc) {
    val person = doc.getOwner()
    val name = person?.getName()
    // The "From …" part and its separator appear only when the owner has a name.
    val s = if (name != null) Localizer.localize("From %1\$@", name) + " · " else ""
    // A missing role is shown as "view".
    val s1 = doc.getRole() ?: "view"
    TextLabel(s + permissionLabel(s1) + (if (doc.getKind() == "notebook") " · " + Localizer.localize("Notebook") else ""))
}

private fun readRecords(state: MutableState<List<BookRecord>>): List<BookRecord> = state.value

private fun writeRecords(state: MutableState<List<BookRecord>>, list: List<BookRecord>) {
    state.value = list
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun startLoadingDoc(scope: CoroutineScope, state: MutableState<Boolean>, k1: SharedLinkController, doc: SharedDoc, o: LibraryController) {
    setActive(state, true)
    scope.launch(block = BookRecordRefresher(k1, doc, o, state))
}

@Composable
private fun openingLabel(state: MutableState<Boolean>, scope: RowScope) {
    TextLabel(if (readBusyFlag(state)) Localizer.localize("Opening…") else Localizer.localize("Make the Notebook Here"))
}

private fun refreshRecordSession(o: LibraryController, record: BookRecord) {
    o.exportBookFile(record)
}

private fun openFirstPdf(record: BookRecord, k1: SharedLinkController, doc: SharedDoc, scope: CoroutineScope, o: LibraryController) {
    // first() throws NoSuchElementException when the record has no PDF file, so callers must offer
    // this only for records that contain one.
    val collectionFirst = record.getFiles().first { bookFile ->
        bookFile.getFormat() == BookFormat.pdf
    }
    // Locale.ROOT keeps the lowercased format name independent of the default locale.
    k1.getReaderHost().addDoc(doc, record.getKey(), collectionFirst.getFormatName().lowercase(Locale.ROOT))
    scope.launch(block = SessionLoader(k1))
    o.exportBookFile(record, collectionFirst)
}

@Composable
private fun recordTitleLabel(record: BookRecord, scope: RowScope) {
    TextLabel(record.getTitle())
}

private fun readTransfer(state: MutableState<DirectTransfer?>): DirectTransfer? = state.value

private fun writeTransfer(state: MutableState<DirectTransfer?>, u: DirectTransfer?) {
    state.value = u
}

private fun readTransferState(state: MutableState<DirectTransfer.ConnectionState?>): DirectTransfer.ConnectionState? = state.value

private fun writeTransferState(state: MutableState<DirectTransfer.ConnectionState?>, b1: DirectTransfer.ConnectionState?) {
    state.value = b1
}

private fun FileOnNameConflictLabel(state: MutableState<DirectTransfer?>, scope: DisposableEffectScope): DisposableEffectResult {
    return ReaderDisposeHandle(state)
}

private fun beginArrival(doc: SharedDoc, k1: SharedLinkController, i1: Int, state: MutableState<DirectTransfer.ConnectionState?>, o: LibraryController, state1: MutableState<DirectTransfer?>) {
    // The file name carries the doc id, so each shared doc downloads to its own cache file.
    val file = File(AppPaths.AppDirs.dataDir(), "Caches/Shared/arriving-" + doc.getId())
    val u = k1.getReaderHost().startDownload(doc.getId(), i1, file)
    if (u != null) {
        u.setOnChanged {
            onArrivalReady(u, state, o, k1, doc)
        }
    }
    // The transfer is stored even when null, which resets the shown state to null if no download
    // started.
    writeTransfer(state1, u)
    val u2 = readTransfer(state1)
    writeTransferState(state, u2?.getState())
}

private fun onArrivalReady(u: DirectTransfer, state: MutableState<DirectTransfer.ConnectionState?>, o: LibraryController, k1: SharedLinkController, doc: SharedDoc) {
    writeTransferState(state, u.getState())
    // Only Done starts an import. Other states are just mirrored, and a Done without a saved file
    // does nothing.
    if (u.getState() == DirectTransfer.ConnectionState.Done) {
        val file = u.getSavedFile()
        if (file != null) {
            o.getScope().launch(block = BookRecordLoader(k1, file, doc, o))
        }
    }
}

@Composable
private fun receiveFromOwnerLabel(s: String, scope: RowScope) {
    TextLabel(Localizer.localize("Get It from %1\$@", s))
}

private fun transferProgress(b1: DirectTransfer.ConnectionState): Float {
    // The cast throws ClassCastException unless the state is Moving, so call this only while a
    // transfer is in progress.
    return (b1 as DirectTransfer.ConnectionState.Moving).share.toFloat()
}

private fun cancelTransfer(state: MutableState<DirectTransfer?>) {
    val u = readTransfer(state)
    if (u != null) {
        u.restart()
    }
}
