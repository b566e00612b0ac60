package com.garrelia.desktop

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReaderLeftOpen
import com.garrelia.core.model.ReaderLeftOpenState
import com.garrelia.core.reader.ReaderPosition
import com.garrelia.core.siri.DeepLinkParser
import com.garrelia.core.siri.SpokenBook
import com.garrelia.core.siri.SpokenCommand
import com.garrelia.core.siri.SpokenLibrary
import com.garrelia.core.siri.SpokenResponse
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** What to say back for a recognised Siri command, given the library and its reading places. */
internal fun AppState.respond(command: SpokenCommand, library: List<BookRecord>): SpokenResponse {
    val byKey = library.associateBy { it.key }
    // Keep only places whose book is still in the library, so removed books are never offered to
    // resume or listen.
    val places = getReadingPlaces().filterKeys { byKey.containsKey(it) }
    val read = places.mapValues { it.value.at }
    return command.answer(
        library = SpokenLibrary(library.map { SpokenBook.fromRecord(it).copy(bookId = it.key) }),
        recentTimes = read, recentAudioTimes = read,
        listIDs = getReadingPlaces().filter { byKey.containsKey(it.key) && it.value.fraction >= 0.98 }.keys,
        excluded = AppLocale.preferredLanguages(),
    )
}

/**
 * Listening plays the record's audio file when it has one, otherwise reads the
 * book aloud where that is possible, otherwise hands the record to [k].
 */
private fun AppState.startListening(record: BookRecord, k: AppNavigator) {
    val audio = record.files.firstOrNull { it.format == BookFormat.audio }
    if (audio != null) {
        // Stop any speech first so it does not play alongside the audio file.
        readAloud.stop()
        playbackController.play(record, audio)?.play()
    } else if (readAloud.canReadAloud(record)) readAloud.beginAtThePage(record, ReaderPosition.WhereStopped)
    else k.addItem(DesktopScreen.Book(record))
}

private fun openLeftOpenStore(): JsonFileStore<ReaderLeftOpen> =
    JsonFileStore(File(AppDirectories.stateDir, "reader-left-open.json"), ReaderLeftOpen.serializer()) {
        ReaderLeftOpen("", 0L)
    }

/**
 * An entry with an empty listID counts as nothing remembered.
 */
private fun readLeftOpen(): ReaderLeftOpen? =
    openLeftOpenStore().load().takeIf { it.listID.isNotEmpty() }

private fun writeLeftOpen(open: ReaderLeftOpen?) {
    // A null entry is stored as the empty placeholder, so a later read returns null.
    openLeftOpenStore().save(open ?: ReaderLeftOpen("", 0L))
}

/** Remember [record] as the book to bring back at the next launch. */
internal fun AppState.rememberOpen(record: BookRecord, now: Long = System.currentTimeMillis()) {
    writeLeftOpen(ReaderLeftOpenState.reopen(open = readLeftOpen(), listID = record.key, at = now))
}

/** Stop re-opening a book that has been closed. */
internal fun AppState.forgetIfOpen(record: BookRecord) {
    val existing = readLeftOpen()
    if (existing != null && existing.listID == record.key) clearLeftOpen()
}

/**
 * Store [open] as the remembered book's beside flag. A no-op when nothing is
 * remembered or the flag did not change.
 */
internal fun AppState.setLeftOpenBeside(open: Boolean) {
    val existing = readLeftOpen() ?: return
    // Skips the file write when the flag is unchanged.
    if (existing.beside != open) writeLeftOpen(ReaderLeftOpenState.withFlag(existing, open))
}

internal fun AppState.clearLeftOpen() = writeLeftOpen(ReaderLeftOpenState.empty())

/**
 * Spend one launch on the remembered book: returns its store key, or null when
 * there is none to reopen, and stores the updated entry.
 */
internal fun AppState.takeReopenId(now: Long = System.currentTimeMillis()): String? {
    val (listID, remaining) = ReaderLeftOpenState.nextAttempt(readLeftOpen(), now)
    // The store is written even when no key is returned, so the spent attempt persists.
    writeLeftOpen(remaining)
    return listID
}

/**
 * Reopen the remembered book after a launch: waits up to 15 seconds for it to
 * appear in the library, then opens its readable, non-audio file unless
 * something is already open.
 */
internal fun AppState.resumeLastBook() {
    // Read the beside flag before takeReopenId, because that call rewrites the stored entry and
    // may clear it, after which the flag would read as false.
    val wasBeside = readLeftOpen()?.beside ?: false
    val targetID = takeReopenId() ?: return
    scope.launch {
        // Polls every 200 ms for up to 15 000 ms, about 75 checks. On timeout nothing opens, but
        // the reopen attempt has already been spent.
        val record = withTimeoutOrNull(15_000) {
            var found = getAllBooks().firstOrNull { it.key == targetID }
            while (found == null) {
                delay(200)
                found = getAllBooks().firstOrNull { it.key == targetID }
            }
            found
        } ?: return@launch
        // Checked after the wait, since the user may have opened a book while the library was
        // loading.
        if (currentItem != null) return@launch // something is already open
        val file = pickBestFile(record) ?: return@launch
        if (isReadableFormat(file) && file.format != BookFormat.audio) {
            openBook(record, file)
            if (wasBeside) currentScreen?.openBookPicker(true)
        }
    }
}

/**
 * Parse a Siri deep link and act on it. When the library does not match the
 * command yet, wait up to [timeoutMillis] for it before acting.
 */
internal fun AppState.handleSpoken(command: String, k: AppNavigator, timeoutMillis: Long = 15_000) {
    val delivered = DeepLinkParser.parse(command) ?: return
    // A zero or negative timeout acts at once, even when the library does not match yet.
    if (timeoutMillis <= 0 || matchesLibrary(delivered, this)) return applyResponse(delivered, k)
    scope.launch {
        withTimeoutOrNull(timeoutMillis) {
            while (!matchesLibrary(delivered, this@handleSpoken)) delay(200)
        }
        // Runs after a timeout too, leaving respond to handle a command that still does not match.
        applyResponse(delivered, k)
    }
}

/** Open the files among [arguments] and handle the rest as Siri deep links. */
fun AppState.handleLaunchArguments(arguments: List<String>, k: AppNavigator) {
    val parsed = OpenIntentParser.parseOpenArgs(arguments)
    // A missing path is named under "Not added", as Add Books does; nothing is added without files.
    parsed.files.takeIf { it.isNotEmpty() }?.let { BookImporter.addFiles(this, it) }
    // Each link waits for the library on its own timeout.
    parsed.links.forEach { handleSpoken(it, k) }
}

private fun matchesLibrary(command: SpokenCommand, state: AppState): Boolean =
    command.canAnswer(
        SpokenLibrary(state.getAllBooks().map { SpokenBook.fromRecord(it).copy(bookId = it.key) }),
        state.getReadingPlaces().mapValues { it.value.at },
    )

/** Act on a resolved Siri command: open, read aloud or listen to the book it names, search, or show a message. */
private fun AppState.applyResponse(command: SpokenCommand, k: AppNavigator) {
    val library = getAllBooks()
    when (val response = respond(command, library)) {
        is SpokenResponse.Read -> library.findRecord(response.listID)?.let { record -> openBook(record) }
        is SpokenResponse.Listen -> library.findRecord(response.listID)?.let { record -> startListening(record, k) }
        is SpokenResponse.ReadAloud -> library.findRecord(response.listID)
            ?.let { record ->
                readAloud.beginAtThePage(record, if (response.fromStart) ReaderPosition.Beginning else ReaderPosition.WhereStopped)
            }
        is SpokenResponse.Search -> {
            k.openScreen(AppAction.Search)
            searchEngine.textQuery.value = response.said
        }
        is SpokenResponse.Say -> setStatusMessage(Localizer.localize(response.words))
        SpokenResponse.OpenApp -> Unit
    }
}

/** The delivered id is the record's store key. */
private fun List<BookRecord>.findRecord(listId: String): BookRecord? =
    find { it.key == listId }
