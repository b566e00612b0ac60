package com.garrelia.core.manuscript

import com.garrelia.core.reader.TextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The editable state of a manuscript for the interactive editor: the data being
 * edited plus every bit of editor state (current chapter, cursor/selection, view
 * state, undo/redo history) and the rules for changing it.
 *
 * Persistence is injected as [saveAction], which runs on an IO dispatcher and
 * receives the data snapshot. The host subscribes via [onUpdate].
 */
class ManuscriptEditor(
    /** The opened book whose manuscript, pictures and fonts are edited. */
    book: ManuscriptBook.BookData,
    private val scope: CoroutineScope,
    /**
     * Persists a snapshot (manuscript, pictures, fonts). Called on an IO dispatcher.
     */
    private val saveAction: (Manuscript, Map<String, ByteArray>, Map<String, ByteArray>) -> Unit,
    // Called by [flushSave] once a save has succeeded since the last call.
    private val onChanged: () -> Unit = {},
    // The title given to a newly added chapter.
    private val newChapterNamer: (Int) -> String = { index -> "Chapter $index" },
    // Quiet period before an edit is persisted; rapid edits are coalesced into
    // one save.
    private val saveDelayMillis: Long = 2000
) {

    // ---- State ----

    /** Working structured data. Edits mutate the current chapter's blocks. */
    var manuscript: Manuscript = book.manuscript
        private set
    // A manuscript with no chapters gets a first chapter in init, whose id replaces this one.
    var chapterId: String = manuscript.chapters.firstOrNull()?.id ?: "c1"
        private set
    var resources: Map<String, ByteArray> = book.pictures
        private set
    var fonts: Map<String, ByteArray> = book.fonts
        private set

    // Live, directly-edited text of the current chapter.
    var text: StyledText = StyledText()
        private set
    var selection: TextRange = TextRange(0, 0)
        private set
    /**
     * Active IME composition range (the word being composed in the text field),
     * or null when no composition is in progress.
     */
    var composition: TextRange? = null
        private set
    /** Per-position document-styling state of the text at the cursor (bold, font…). */
    private var viewState: ManuscriptMark = ManuscriptMark()
    // Position whose viewState an explicit style change set, so a follow-up
    // selection change at the same position isn't treated as a cursor move.
    private var targetPosition: Int? = null
    /** Message of the last failed save; null when saves are fine. */
    var saveError: String? = null
        private set
    /** Whether the document has unsaved edits since the last successful save. */
    private var dirty = false
    /** Called whenever observable editor state changes; set by the host. */
    var onUpdate: () -> Unit = {}

    private var saveJob: Job? = null
    // Whether a save has succeeded since [onChanged] was last called.
    private var saved = false
    // Increments each time a save is scheduled or a blocking save is taken, so a
    // finished save only clears [dirty] when no newer edit or save followed it.
    private var saveGeneration = 0
    // Serialises concurrent saveAction calls so only one is in-flight at a time.
    private val saveMutex = Mutex()
    private class HistorySnapshot(val text: StyledText, val selection: TextRange)
    private val undoStack = ArrayList<HistorySnapshot>()
    private val redoStack = ArrayList<HistorySnapshot>()
    // Whether the previous edit can be coalesced with the next one into a single
    // undo entry — true while the user is extending a same-kind typing run.
    private var coalescable = false
    // Recently selected or replaced spans, reused when the same text is inserted
    // again so that its styling is kept.
    private val recentStates = ArrayDeque<StyledText>()

    init {
        // A manuscript with no chapters gets its first one, so that what is typed has a chapter to be saved in.
        if (manuscript.chapters.isEmpty()) manuscript.addChapter(newChapterNamer(1)).let { (grown, id) -> manuscript = grown; chapterId = id }
        onResetToChapter()
    }

    fun getCurrentChapter(): Manuscript.Chapter =
        manuscript.chapters.find { it.id == chapterId } ?: manuscript.chapters.first()

    // The live edited text of the current chapter (source of truth while editing).
    fun getTextContent(): String = text.text

    // Reflects undo/redo availability for toolbar decisions
    fun hasUndo(): Boolean = undoStack.isNotEmpty()
    fun hasRedo(): Boolean = redoStack.isNotEmpty()

    // ---- Editing internals ----

    private fun onResetToChapter() {
        // Switching chapters discards undo and redo, so history never spans chapters.
        text = StyledText.Converter.fromBlocks(getCurrentChapter().blocks)
        selection = TextRange(0, 0)
        composition = null
        targetPosition = null
        viewState = StyledText.Converter.markAt(text, 0)
        undoStack.clear()
        redoStack.clear()
        coalescable = false
    }

    /** Folds the live [text] back into the current chapter within [manuscript]. */
    private fun commitChapterText() {
        val blocks = StyledText.Converter.toBlocks(text)
        // Only the current chapter's blocks are replaced; other chapters are kept as they are.
        manuscript = manuscript.copy(chapters = manuscript.chapters.map {
            if (it.id == chapterId) it.copy(blocks = blocks) else it
        })
    }

    /**
     * Marks the document dirty and (re)starts the quiet-period save job.
     */
    private fun scheduleSave() {
        dirty = true
        saveGeneration++
        saveJob?.cancel()
        // Each edit cancels the pending job and starts a new one. Three edits 500 ms apart with
        // the default delay give one save, 2000 ms after the last edit.
        saveJob = scope.launch { delay(saveDelayMillis); performSave() }
        onUpdate()
    }

    // Images referenced by the manuscript, gathered for the snapshot.
    private fun collectResources(): Map<String, ByteArray> {
        // Only pictures referenced by some chapter's Picture blocks are written. Added but unused
        // resources are left out.
        val used = manuscript.chapters.flatMap { it.blocks }
            .filterIsInstance<Manuscript.Block.Picture>()
            .map { it.id }.toSet()
        return resources.filterKeys { it in used }
    }

    // Commits the live text and persists a snapshot on an IO dispatcher; failures
    // are recorded in [saveError].
    private suspend fun performSave() {
        // Cleared first so flushSave no longer sees a pending delayed save once this one has
        // started.
        saveJob = null
        commitChapterText()
        // These are the current values, taken before the IO launch. Edits made while the write
        // runs reassign the fields and don't change what this save writes.
        val snapshot = manuscript
        val resourceSnapshot = collectResources()
        val fontsSnapshot = fonts
        val gen = saveGeneration
        scope.launch {
            // Mutex ensures only one saveAction runs at a time. The write runs on IO; the outcome
            // below is set back on the editor's scope, where the rest of its state is touched.
            val error = withContext(Dispatchers.IO) {
                saveMutex.withLock {
                    runCatching { saveAction(snapshot, resourceSnapshot, fontsSnapshot) }
                        .exceptionOrNull()
                }
            }
            // When the exception has no message, its class name is used. A save that a newer edit
            // or a blocking save overtook leaves the message to that newer save.
            if (saveGeneration == gen) saveError = error?.let { "Not saved: ${it.message ?: it::class.simpleName}" }
            if (error == null) {
                saved = true
                // Only the newest generation clears the dirty flag. If a save taken at generation
                // 3 finishes after an edit moved it to 4, dirty stays true until the later save
                // lands.
                if (saveGeneration == gen) dirty = false
            }
            onUpdate()
        }
    }

    /**
     * Persists the document now and blocks until the write is done. Cancels any
     * pending delayed save first.
     */
    fun saveBlocking() {
        // A pending delayed save is dropped because this call writes the same state immediately.
        saveJob?.cancel(); saveJob = null; saveGeneration++
        commitChapterText()
        // Blocks the calling thread; acquiring the mutex waits for any in-flight
        // async save, so no saveAction runs concurrently.
        val error = runBlocking(Dispatchers.IO) {
            saveMutex.withLock {
                runCatching { saveAction(manuscript, collectResources(), fonts) }
                    .exceptionOrNull()
            }
        }
        // The same message format as the async save.
        saveError = error?.let { "Not saved: ${it.message ?: it::class.simpleName}" }
        if (error == null) { saved = true; dirty = false }
        onUpdate()
    }

    /**
     * Persists pending edits synchronously and reports whether the save
     * succeeded. Without pending edits it only waits for an in-flight save.
     * On failure the document stays flagged unsaved so the next flush retries;
     * [saveError] carries the failure message for the host.
     */
    fun flushSave(): Boolean {
        // With nothing pending, the mutex is taken and released only to wait for an async save
        // that is already running.
        if (!dirty && saveJob == null) runBlocking { saveMutex.withLock { } }
        else saveBlocking()
        // A failed save returns false without calling onChanged, and saved keeps its value for the
        // next successful flush.
        saveError?.let { return false }
        if (saved) { onChanged(); saved = false }
        return true
    }

    /**
     * Snapshots the current state before an edit so undo can restore it.
     * Consecutive coalescable edits (single-character typing or deleting) share
     * one undo entry. Any other edit (a line break, a selection replace, a style
     * change, a paste) breaks the run and starts its own entry.
     */
    private fun recordHistory(coalesce: Boolean) {
        // A coalescable edit adds no snapshot while a run is open. The first edit, or any
        // non-coalescable one, adds one.
        if (!coalesce || !coalescable || undoStack.isEmpty()) {
            undoStack.add(HistorySnapshot(text.copy(), selection))
            // The history is capped at 200 entries, and the oldest is dropped first.
            if (undoStack.size > 200) undoStack.removeAt(0)
        }
        // Any new edit invalidates the redo history.
        redoStack.clear()
        coalescable = coalesce
    }

    private fun stepHistory(from: ArrayList<HistorySnapshot>, to: ArrayList<HistorySnapshot>) {
        val snapshot = from.removeLastOrNull() ?: return
        // The current state goes onto the opposite stack, so undo and redo can alternate.
        to.add(HistorySnapshot(text.copy(), selection))
        text = snapshot.text
        val sel = snapshot.selection
        // The restored selection is clamped to the restored text's length.
        selection = TextRange(sel.min.coerceIn(0, text.length), sel.max.coerceIn(0, text.length))
        composition = null
        targetPosition = null
        viewState = StyledText.Converter.markAt(text, selection.min)
        coalescable = false
        scheduleSave()
    }

    /** Rewinds the last edit. */
    fun undo() = stepHistory(undoStack, redoStack)

    /** Re-applies an undone edit. */
    fun redo() = stepHistory(redoStack, undoStack)

    private fun rememberTextState(state: TextRange) {
        // Only spans of 1 to 1,000,000 characters are remembered.
        if (state.length > 0 && state.length <= 1_000_000) {
            val snapshot = text.slice(state)
            // Duplicates by text are removed, so a repeated span moves to the newest end. At most
            // 8 are kept.
            recentStates.removeAll { it.text == snapshot.text }
            recentStates.addLast(snapshot)
            while (recentStates.size > 8) recentStates.removeFirst()
        }
    }

    /**
     * Applies a software-keyboard text edit in place. [newText] is the field's new
     * text, [selectionStart]/[selectionEnd] its selection and [comp] its composition.
     * The edit is narrowed to the changed characters, so styling outside them is kept.
     */
    fun applyTextChange(newText: String, selectionStart: Int, selectionEnd: Int, comp: TextRange?) {
        val oldText = text.text
        val requestedSelection = TextRange(
            minOf(selectionStart, selectionEnd).coerceIn(0, newText.length),
            maxOf(selectionStart, selectionEnd).coerceIn(0, newText.length)
        )
        // When only the selection or composition changed, no history is recorded and no save is
        // scheduled.
        if (newText == oldText) {
            composition = comp
            setSelection(requestedSelection)
            onUpdate(); return
        }
        val current = selection
        val oldSelection = TextRange(
            current.min.coerceIn(0, oldText.length),
            current.max.coerceIn(0, oldText.length)
        )
        val prefix = oldSelection.min
        val suffix = oldText.length - oldSelection.max
        // The new text keeps everything before and after the old selection, so the edit is read as
        // replacing that selection. For old "hello world" with (6,11) selected and new "hello
        // there", it replaces (6,11) with "there". A collapsed selection with an unchanged length
        // means nothing changed at the caret, so the diff below is used instead.
        val compatibleReplacement =
            newText.length >= prefix + suffix &&
                newText.regionMatches(0, oldText, 0, prefix) &&
                newText.regionMatches(newText.length - suffix, oldText, oldSelection.max, suffix) &&
                (newText.length > prefix + suffix || !oldSelection.isCollapsed)
        val replacedRange: TextRange
        val inserted: String
        if (compatibleReplacement) {
            replacedRange = oldSelection
            inserted = newText.substring(prefix, newText.length - suffix)
        } else {
            val growth = maxOf(0, newText.length - oldText.length)
            // The common-prefix scan stops short of the caret, less the growth, so repeated
            // characters are placed where the caret is. Old "aaa", new "aaaa", caret 2: growth 1,
            // limit 1, so the edit becomes inserting "a" at index 1 rather than at index 3.
            val limit = minOf(oldText.length, minOf(newText.length, maxOf(0, requestedSelection.min - growth)))
            var start = 0
            while (start < limit && oldText[start] == newText[start]) start++
            var common = 0
            // The suffix scan is bounded by the remaining length past start, so the common prefix
            // and suffix never overlap.
            while (common < oldText.length - start && common < newText.length - start &&
                oldText[oldText.length - 1 - common] == newText[newText.length - 1 - common]) common++
            replacedRange = TextRange(start, oldText.length - common)
            inserted = newText.substring(start, newText.length - common)
        }
        // Deleting a single line break counts as a structural edit and breaks the typing run.
        val replacedLineBreak =
            replacedRange.length == 1 && text[replacedRange.min] == '\n'
        // Composition edits always join the current undo run. A typed or deleted line break always
        // starts its own entry.
        val coalescableEdit = comp != null || composition != null ||
            (inserted.length <= 1 && replacedRange.length <= 1 && inserted != "\n" &&
                !replacedLineBreak)
        recordHistory(coalesce = coalescableEdit)
        // The replaced text is remembered before it is overwritten, so typing or pasting it back
        // restores its styling.
        if (replacedRange.length > 0) rememberTextState(replacedRange)

        // Fast path: a plain Enter or a single-character backspace goes straight to
        // the dedicated text operations. Composition edits keep the generic
        // replacement route.
        if (comp == null && composition == null) {
            val direct = when {
                inserted == "\n" -> StyledText.Converter.toggleList(text, replacedRange)
                inserted.isEmpty() && replacedRange.length == 1 ->
                    StyledText.Converter.unlistRange(text, TextRange(replacedRange.max, replacedRange.max))
                else -> null
            }
            if (direct != null) {
                this.composition = null
                selection = direct
                targetPosition = null
                viewState = StyledText.Converter.markAt(text, selection.min)
                scheduleSave()
                return
            }
        }

        val normalizedInserted = inserted.replace("\r\n", "\n").replace('\r', '\n')
        // The latest remembered span with exactly this text is reused, so its styling comes back.
        // Otherwise every new character takes the cursor's view state.
        val recentSource = recentStates.lastOrNull { it.text == normalizedInserted }
        val replacement = recentSource?.copy()
            ?: StyledText(normalizedInserted, List(normalizedInserted.length) { viewState })
        text.replace(replacedRange, replacement)
        // The caret moves back by the characters lost to CR normalisation. Inserting "x\r\n" with
        // the field's caret at 5 leaves the caret at 4.
        val rawCaret = requestedSelection.max + (normalizedInserted.length - inserted.length)
        var start = if (requestedSelection.isCollapsed) rawCaret else requestedSelection.min
        var end = rawCaret
        // Normalising and snapping are skipped while composing, so the IME's composition range
        // keeps matching the text.
        if (comp == null) {
            val before = text.length
            StyledText.Converter.normalize(text)
            // Normalising can shorten the text, so the selection is clamped to the new length.
            if (text.length != before) {
                end = minOf(end, text.length)
                start = minOf(start, end)
            }
            val (snapped) = StyledText.Converter.extendRange(TextRange(end, end), text)
            if (requestedSelection.isCollapsed) start = snapped
            end = snapped
        }
        composition = comp
        selection = TextRange(start.coerceIn(0, text.length), end.coerceIn(0, text.length))
        // Forced, so the view state is taken again from the edited text even when the selection is
        // unchanged.
        if (comp == null) setSelection(selection, fromApplyEdit = true)
        scheduleSave()
    }

    /**
     * Sets the selection, snapped to valid text positions unless a composition is
     * active, and derives the view state for a caret move. [fromApplyEdit] forces
     * the update even when the selection is unchanged.
     */
    fun setSelection(newSelection: TextRange, fromApplyEdit: Boolean = false) {
        val normalized = if (composition == null) {
            StyledText.Converter.extendRange(newSelection, text)
        } else {
            newSelection
        }
        if (normalized == selection && !fromApplyEdit) return
        if (normalized.min != selection.min || normalized.max != selection.max) {
            coalescable = false
        }
        selection = normalized
        // A non-empty selection is remembered so re-inserting its text keeps its styling.
        if (!normalized.isCollapsed) rememberTextState(normalized)
        // An explicit style change already set the view state for this caret
        // position, so skip that echoed event.
        if (normalized.isCollapsed && targetPosition == normalized.min) { onUpdate(); return }
        targetPosition = null
        viewState = StyledText.Converter.markAt(text, selection.min)
        onUpdate()
    }

    /**
     * Selects from the start (or, with [fromEnd], the end) of the text to [offset],
     * or places the caret at that edge when [extend] is false. Returns whether the
     * selection reaches past the edge it starts from.
     */
    fun selectFromEdge(fromEnd: Boolean, extend: Boolean, offset: Int): Boolean {
        val anchor = if (fromEnd) text.length else 0
        val focus = if (extend) offset.coerceIn(0, text.length) else anchor
        // The result is true only when extending from the start edge to an offset above 0.
        setSelection(TextRange(minOf(focus, anchor), maxOf(focus, anchor)))
        return anchor < focus
    }

    /**
     * Runs [range] as one undo step and selects the range it returns; a null result
     * leaves everything untouched. A non-null [kind] sets the view state for that
     * block kind, kept on [targetPosition] so a follow-up selection change to that
     * position keeps it; otherwise the view state is derived from the text.
     */
    private fun applyState(kind: BlockKind? = null, range: () -> TextRange?) {
        // The snapshot is taken before range() runs, since range() edits text. A null result
        // pushes nothing.
        val snapshot = HistorySnapshot(text.copy(), selection)
        val newSel = range() ?: return
        undoStack.add(snapshot)
        if (undoStack.size > 200) undoStack.removeAt(0)
        redoStack.clear()
        // A newly selected range is never an active IME composition.
        composition = null
        selection = newSel
        if (!newSel.isCollapsed) rememberTextState(newSel)
        if (kind != null) {
            viewState = StyledText.Converter.markFor(kind, newSel, text)
            targetPosition = newSel.min
        } else {
            viewState = StyledText.Converter.markAt(text, newSel.min)
            targetPosition = null
        }
        coalescable = false
        scheduleSave()
    }

    private fun setBlockKind(kind: BlockKind) {
        applyState(kind) { StyledText.Converter.restyleRange(kind, selection, text) }
    }

    /** The block kind at the cursor. */
    fun currentBlockKind(): BlockKind =
        StyledText.Converter.kindAt(text, selection.min, viewState)

    /** Cycles heading level 1 → 2 → plain paragraph; any other block becomes a level-1 heading. */
    fun cycleHeading() {
        val current = currentBlockKind()
        if (current == BlockKind.Heading(1)) {
            setBlockKind(BlockKind.Heading(2))
        } else if (current is BlockKind.Heading) {
            setBlockKind(BlockKind.Body)
        } else {
            setBlockKind(BlockKind.Heading(1))
        }
    }

    /**
     * Re-pressing the current list kind turns the block back into a paragraph; any
     * other block becomes a list item of [kind] at depth 0.
     */
    fun toggleListKind(kind: Manuscript.ListKind) {
        val current = currentBlockKind()
        if (current is BlockKind.ListItem && current.kind == kind)
            setBlockKind(BlockKind.Body)
        else
            setBlockKind(BlockKind.ListItem(kind, 0))
    }

    /** Steps the list depth by [delta], kept within 0–2. A non-list block is left as is. */
    fun adjustListLevel(delta: Int) {
        val current = currentBlockKind() as? BlockKind.ListItem ?: return
        // The depth is clamped to 0–2. At depth 2, +1 keeps it at 2.
        setBlockKind(BlockKind.ListItem(current.kind, (current.level + delta).coerceIn(0, 2)))
    }

    /** Toggles bold/italic across the selection, or on the cursor mark when the
     *  caret is collapsed. */
    fun applyBoldStyle() { applyStyle(true) }
    fun applyItalicStyle() { applyStyle(false) }

    private fun applyStyle(bold: Boolean) {
        if (selection.isCollapsed) {
            viewState = if (bold) viewState.copy(bold = !viewState.bold)
                        else viewState.copy(italic = !viewState.italic)
            targetPosition = selection.min
            onUpdate()
        } else {
            val range = selection
            applyState {
                StyledText.Converter.applyStyle(bold, range, text)
                range
            }
            // The cursor mark follows the styled text at the selection's end.
            viewState = StyledText.Converter.markAt(text, range.max)
        }
    }

    fun applyFont(font: String?) {
        // A selection gets the font as one undo step.
        val range = selection
        // With a collapsed caret, only the cursor mark gets the font; the text itself is
        // unchanged.
        if (!range.isCollapsed) applyState {
            StyledText.Converter.applyFont(font, range, text)
            range
        }
        // Keep the new font on the view attributes so the next typed character
        // already shows it.
        viewState = StyledText.Converter.withFont(viewState, font, text, range.max)
        // The caret position is remembered, so the echoed selection event keeps the new font.
        targetPosition = range.max
        onUpdate()
    }

    /**
     * Records freshly-installed embedded fonts of [family]: appends their
     * descriptors to the working [manuscript] and registers their bytes in
     * [fonts]. No-op when [list] is empty or the family is already embedded.
     */
    fun addEmbeddedFonts(family: String, list: List<Pair<Manuscript.EmbeddedFont, ByteArray>>) {
        if (list.isEmpty()) return
        val existing = manuscript.fonts.orEmpty()
        // If any font of this family is already embedded, the whole list is ignored.
        if (existing.any { it.family == family }) return
        manuscript = manuscript.copy(fonts = manuscript.fonts.orEmpty() + list.map { it.first })
        // Bytes are keyed by each descriptor's file name.
        fonts = fonts + list.associate { (desc, bytes) -> desc.file to bytes }
    }

    /**
     * Adds a picture resource so the snapshot writes it out, and inserts the
     * picture at the selection as one undo step.
     */
    fun addResource(name: String, bytes: ByteArray) {
        // The resource is registered before insertion. If the insertion returns null, the unused
        // entry is still dropped at save time by collectResources.
        resources = resources + (name to bytes)
        applyState { StyledText.Converter.insertObject(name, selection, text) }
    }

    /**
     * Removes the picture at [index] as one undo step. When its paragraph holds
     * nothing else, the whole paragraph is removed with it.
     */
    fun removePicture(index: Int) {
        // Only an index inside the text that holds a picture is acted on.
        if (index in 0 until text.length && text.markAt(index).picture != null) {
            applyState { selectionAt(this, index) }
        }
    }

    /** Switches the editor to another chapter, committing the current one first. */
    fun switchChapter(id: String) {
        // An unknown id or the current chapter changes nothing.
        if (manuscript.chapters.none { it.id == id } || id == chapterId) return
        commitChapterText()
        chapterId = id
        onResetToChapter()
        onUpdate()
    }

    /** Appends a new empty chapter, switches the editor to it, and persists.
     *  Returns the new chapter's id so a caller can move a pending cursor onto it. */
    fun addChapter(): String {
        commitChapterText()
        // The name takes the next 1-based position; with 3 chapters it is newChapterNamer(4).
        val (grown, newId) = manuscript.addChapter(newChapterNamer(manuscript.chapters.size + 1))
        manuscript = grown
        chapterId = newId
        onResetToChapter()
        scheduleSave()
        return newId
    }

    /** Renames a chapter, persisting. Blank names are ignored. */
    fun renameChapter(id: String, title: String) {
        val name = title.trim(); if (name.isEmpty()) return
        manuscript = manuscript.copy(chapters = manuscript.chapters.map {
            if (it.id == id) it.copy(title = name) else it
        })
        scheduleSave()
    }

    /** Moves a chapter from [from] to [to], persisting the new order.
     *  The current chapter's blocks are committed first so no live edits drift. */
    fun moveChapter(from: Int, to: Int) {
        commitChapterText()
        val reordered = manuscript.chapters.toMutableList()
        // to indexes the list after removal. In [A,B,C], moving 0 to 2 gives [B,C,A].
        reordered.add(to, reordered.removeAt(from))
        manuscript = manuscript.copy(chapters = reordered)
        scheduleSave()
    }

    /** Deletes a chapter, persisting; if it was active, switches to another. */
    fun removeChapter(id: String): Boolean {
        // The last remaining chapter can't be removed.
        if (manuscript.chapters.size <= 1) return false
        commitChapterText()
        manuscript = manuscript.copy(chapters = manuscript.chapters.filterNot { it.id == id })
        if (chapterId == id) {
            // When the current chapter is removed, the editor moves to the first remaining one.
            chapterId = manuscript.chapters.first().id
            onResetToChapter()
        }
        scheduleSave()
        return true
    }

    /**
     * Whether chapter [id] carries authored content. For the current chapter it
     * reads the live text, since edits aren't folded into the manuscript until a
     * switch or save.
     */
    fun hasChapterContent(id: String): Boolean =
        if (id == chapterId) text.length > 0
        else manuscript.chapters.find { it.id == id }?.blocks?.isNotEmpty() == true

    /**
     * The style the toolbar reflects. For a selection: whether all of it is bold
     * and italic, and the font of its first text character. For a caret: the
     * cursor mark. Bold is withheld on a heading.
     */
    fun getToolbarState(): WordStyle {
        if (!selection.isCollapsed) {
            // A heading never reports bold, matching the caret case below.
            val bold = StyledText.Converter.allMarks(selection, text) {
                bold && blockKind !is BlockKind.Heading
            }
            val italic = StyledText.Converter.allMarks(selection, text) { italic }
            // The first cell that is neither a picture nor a line break gives the font. A
            // selection with none yields a null font.
            val fontIndex = (selection.min until selection.max).firstOrNull {
                it < text.length && text.markAt(it).picture == null && text[it] != '\n'
            }
            val font = fontIndex?.let { text.markAt(it).font }
            return WordStyle(bold, italic, font)
        }
        return WordStyle(
            viewState.bold && viewState.blockKind !is BlockKind.Heading,
            viewState.italic,
            viewState.font
        )
    }

    // Deletes the picture at [index] (and its otherwise empty paragraph) and
    // returns the collapsed caret where it was.
    private fun selectionAt(editor: ManuscriptEditor, index: Int): TextRange {
        val line = editor.text.lineRangeAt(index)
        // Any character other than the picture and line breaks means the paragraph has content, so
        // only the picture cell is removed.
        val hasContent = (line.min until line.max).any { it != index && editor.text[it] != '\n' }
        val next = if (hasContent) {
            TextRange(index, index + 1)
        } else {
            // An otherwise empty paragraph is removed whole. If it ends at the picture, the
            // character before it, when there is one, is taken too, so no empty paragraph remains.
            if (line.max > index + 1) TextRange(line.min, line.max)
            else if (line.min > 0) TextRange(line.min - 1, line.max)
            else TextRange(line.min, line.max)
        }
        editor.text.delete(next)
        // The text is repaired after the removal before the caret is placed.
        StyledText.Converter.removeEmptyObjects(editor.text)
        // The caret is clamped in case the removal reached the end of the text.
        val caret = next.min.coerceAtMost(editor.text.length)
        return TextRange(caret, caret)
    }
}
