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

val LocalParallelState = compositionLocalOf<ReaderSession> { defaultCommandEntry() }

private val MenuSpacing = 1.dp
private val SpacingMedium = 60.dp

fun toReaderBook(mainSession: ReadingSession): BookInfo {
    // A book is marked reflowable when isRenderable rejects its format.
    val reflowable = !isRenderable(mainSession.file.format)
    // The identity joins title, file id and local file length, so a replaced file of a different
    // size gets a new identity. Language is the first entry that normalizes; unrecognized ones are
    // skipped.
    return BookInfo(
        title = mainSession.book.title,
        reflowable = reflowable,
        bookId = mainSession.book.id,
        authors = mainSession.book.authors,
        language = mainSession.book.languages.firstNotNullOfOrNull { normalizeLanguage(it) },
        description = mainSession.book.description?.let { HtmlHelper.toPlainText(it) },
        tags = mainSession.book.tags,
        identity = "${mainSession.book.title}|${mainSession.file.id}|${mainSession.localFile.length()}",
    )
}

private fun normalizeLanguage(value: String): String? {
    val canonical = value.lowercase().split(
        '-',
        '_'
    ).first()
    // A two-letter prefix is returned without checking, so "en-US" and "EN_gb" both give "en".
    if (canonical.length == 2) return canonical
    // Map a three-letter ISO 639 code back to its two-letter form
    return Locale.getISOLanguages().firstOrNull { iso ->
        val language = runCatching { Locale.forLanguageTag(iso).isO3Language }.getOrNull()
        language == canonical
    }
}

@Composable
fun ParallelReader(mainSession: ReadingSession) {
    val appState = LocalDesktopAppState.current
    // Keyed on mainSession, so a new session rebuilds ParallelSession and the effect below
    // re-registers for it.
    val session = remember(mainSession) { ParallelSession(appState, mainSession) }
    val fullScreen = LocalFullScreen.current
    DisposableEffect(session) {
        observeReaderEffect(appState, session, fullScreen)
    }
    FullScreenHiding(fullScreen)

    val reader = session.reader
    val density = LocalDensity.current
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
            density,
            this
        )
    }

    // Operation error
    session.errorText?.let {
        AlertDialog(
            onDismissRequest = { clearPairSelection(session) },
            confirmButton = { ParallelTextButton(session) },
            title = { ParallelErrorTitle() },
            text = { ParallelLabel(it) },
        )
    }
    if (session.isBusy) {
        ReadBesideContent(session, onDismiss = { dismissPairMenu(session) })
    }
}
