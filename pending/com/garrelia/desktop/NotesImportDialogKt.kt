package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import com.garrelia.core.epub.TextDecoder
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.ClippingsParser
import com.garrelia.core.notes.HighlightParser
import com.garrelia.core.notes.HighlightsFile
import com.garrelia.core.notes.HighlightsJson
import com.garrelia.core.notes.NoteFileDetector
import com.garrelia.core.notes.NoteMatcher
import java.io.File
import java.util.Collections
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val AccentGreen = Color(0xFF248A3D)
private val AccentOrange = Color(0xFFC93400)

/**
 * Identifier keys are lowercased so matching ignores case. If two keys differ only by case, the
 * later entry wins.
 */
private fun lowercaseKeys(record: BookRecord): Map<String, String> =
  record.identifiers.mapKeys { it.key.lowercase() }

/** Finds the library book matching [highlights], looking at recent books before the full library, de-duplicated. */
fun mergeBookRecords(state: AppState, highlights: HighlightsFile): BookRecord? {
  val seen = mutableSetOf<String>()
  // Recent books come first so a book in both lists keeps its recent position. seen.add is false
  // for a repeated key, so later copies are dropped.
  val ordered = (state.recentBooks + state.allBooks).filter { seen.add(it.key) }
  val candidates = ordered.map { b ->
    NoteMatcher.Candidate(b, b.title, b.authors, lowercaseKeys(b))
  }
  return NoteMatcher.findCandidate(highlights, candidates)
}

// ── Note / highlights import helpers ────────────────────────────────────────

/** Open the notes chooser for [bytes]; returns false if no books decoded. */
fun importFromBytes(state: AppState, bytes: ByteArray, forCurrentBook: BookRecord? = null): Boolean {
  // Parse failures count as no books and return false.
  val highlights = runCatching { HighlightsJson.parseHighlights(bytes) }.getOrNull()
  if (highlights.isNullOrEmpty()) return false
  val items = highlights.map { h ->
    ChooserState.ChooserItem(h, forCurrentBook ?: mergeBookRecords(state, h))
  }
  state.setCurrentView(ChooserState(items, forBook = forCurrentBook != null))
  return true
}

fun importFile(state: AppState, file: File): Boolean {
  val bytes = runCatching { file.readBytes() }.getOrNull() ?: return false
  val text = TextDecoder.decode(bytes)
  val books: List<ClippingsParser.Entry> = when {
    // The separator test catches clippings files under any name. It runs before the CSV check, so
    // such text is never parsed as CSV.
    ClippingsParser.isClippingsFile(file.name) || text.contains("\n==========") ->
      ClippingsParser.mergeClippings(ClippingsParser.parseClippings(text))
    HighlightParser.isHighlightsCsv(text) -> HighlightParser.parseCsvHighlights(text)
    else -> HighlightParser.parseMarkdown(text, file.name)
  }
  return importHighlights(state, books)
}

fun importHighlights(state: AppState, books: List<ClippingsParser.Entry>): Boolean {
  // Books without annotations are dropped, and nothing opens when none remain.
  val matchable = ClippingsParser.toBooks(books).filter { it.annotations.isNotEmpty() }
  if (matchable.isEmpty()) return false
  val items = matchable.map { h -> ChooserState.ChooserItem(h, mergeBookRecords(state, h)) }
  state.setCurrentView(ChooserState(items))
  return true
}

/** Accepts calibre highlights files, highlights JSON and clippings files; notes go to [currentBook] when given. */
fun importFileForBook(state: AppState, file: File, currentBook: BookRecord? = null): Boolean {
  val bytes = runCatching { file.readBytes() }.getOrNull() ?: return false
  val isJson = file.name.endsWith(".calibre_highlights", ignoreCase = true) ||
    NoteFileDetector.isHighlightsJson(file.name, bytes)
  // The JSON check runs before the clippings name check. Other formats such as CSV return false.
  if (isJson) return importFromBytes(state, bytes, currentBook)
  if (ClippingsParser.isClippingsFile(file.name)) return importFile(state, file)
  return false
}

suspend fun countImportedNotes(state: AppState, bytes: ByteArray, currentBook: BookRecord? = null): Int {
  val files = runCatching { HighlightsJson.parseHighlights(bytes) }.getOrDefault(emptyList())
  var count = 0
  for (hf in files) {
    // A file that fails to load is skipped; the rest still count.
    val checked = runCatching { loadBookNotes(state, hf, currentBook) }.getOrNull() ?: continue
    // Saving runs on the main dispatcher, while loading stays on the caller's context.
    val changes = withContext(Dispatchers.Main) { saveNotes(state, checked, currentBook, false) }
    count += changes.added.size + changes.updated.size
  }
  return count
}

// ── File routing helpers ────────────────────────────────────────────────────

fun isNotesFile(file: File): Boolean =
  NoteFileDetector.isHighlightsFile(file.name) ||
    (file.extension.equals("json", ignoreCase = true) &&
      runCatching { NoteFileDetector.isHighlightsJson(file.name, file.readBytes()) }.getOrDefault(false))

fun isNotesArchive(file: File): Boolean {
  if (!file.extension.equals("zip", ignoreCase = true)) return false
  return runCatching {
    ZipFile(file).use { zip ->
      val names = Collections.list(zip.entries()).filter { !it.isDirectory }.map { it.name }
      // Directories are ignored. An unreadable or invalid zip returns false.
      NoteFileDetector.containsOnlyHighlights(names)
    }
  }.getOrDefault(false)
}
