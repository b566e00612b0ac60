package com.garrelia.core.markup

import com.garrelia.core.model.JsonFields.withFields
import com.garrelia.core.model.MarkStyle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The markup of one document while it is being edited: its pages, the page in front, the tool,
 * the selection, the text box open for typing, and undo and redo.
 *
 * Every change of a page goes through here. A committed change is one undo step and is handed
 * to [onSave]; a gesture (moving a selection, erasing) changes the page live and becomes one
 * step when it ends. Pages that were never marked read as empty pages of the document's
 * [format].
 *
 * @param format the page format stored with each page ("pdf", "notebook").
 * @param pageCount the number of pages of the document.
 * @param aspectOf the width-to-height ratio of a page, for pages with no markup yet.
 * @param pages the stored markup, one entry per marked page.
 * @param textLines the text lines of a page, in page units, that highlighter strokes snap to.
 * @param onSave receives each page after it changed.
 */
class PageEditor(
    val format: String,
    val pageCount: Int,
    private val aspectOf: (Int) -> Double,
    pages: List<MarkupPage> = emptyList(),
    private val textLines: (Int) -> List<InkRect> = { emptyList() },
    private val onSave: (MarkupPage) -> Unit = {},
) {
    /** One undo step: page [page] went from [before] to [after]. */
    private data class Step(val page: Int, val before: MarkupPage, val after: MarkupPage)

    private val pages = pages.associateBy { it.pageIndex }.toMutableMap()
    private val undoSteps = mutableListOf<Step>()
    private val redoSteps = mutableListOf<Step>()

    /** The page as it was when a gesture began ([captureSnapshot], [beginErase]), until it ends. */
    private var snapshot: MarkupPage? = null
    private var batchOpen = false
    /** The index in the undo history of the step the open batch writes to, once it has one. */
    private var batchStep: Int? = null

    /** Boxes placed by [stageTextBox] and not yet kept, by id, with their page. */
    private val staged = mutableMapOf<String, Int>()

    /** The audio moment at which each stroke being drawn began, by stroke id. */
    private val pendingMoments = mutableMapOf<String, AudioMoment>()

    private var selectedTextId: String? = null

    var currentPage: Int = 0
        private set

    var tool: MarkupToolbox = MarkupToolbox()
        private set

    var selection: Selection = Selection()
        private set

    var statusMessage: String? = null
        private set

    /** The session of the text box open for typing, or null. */
    var textSession: EditSession? = null

    /** Called after every change, so views redraw. */
    var onUpdate: () -> Unit = {}

    /** Called after every committed page change. */
    var onCommit: () -> Unit = {}

    /** The moment of the recording running now, stamped on each new mark; null when none runs. */
    var audioProvider: () -> AudioMoment? = { null }

    /** The markup of page [index]; an empty page when it has none. */
    fun page(index: Int): MarkupPage =
        pages[index] ?: MarkupPage.empty(format, index, aspectOf(index))

    val currentPageState: MarkupPage get() = page(currentPage)

    /** The pages that hold markup, in order. */
    fun pageIndices(): List<Int> = pages.filterValues { !it.isEmpty }.keys.sorted()

    /** The z just above every mark of the current page. */
    val nextZ: Double get() = currentPageState.maxZ + 1

    /** True while a gesture holds a snapshot of the page; new input waits until it ends. */
    val isEditing: Boolean get() = snapshot != null

    /**
     * Takes the stored markup [stored], read after the editor was made, in place of the pages it
     * holds; undo and redo start afresh.
     */
    fun loadStoredPages(stored: List<MarkupPage>) {
        pages.clear()
        stored.forEach { pages[it.pageIndex] = it }
        undoSteps.clear()
        redoSteps.clear()
        selection = Selection()
        markChanged()
    }

    /** Brings page [index] (kept within the document) to the front; the selection does not follow. */
    fun goToPage(index: Int) {
        val target = index.coerceIn(0, maxOf(pageCount - 1, 0))
        if (target == currentPage) return
        currentPage = target
        selection = Selection()
        batchOpen = false
        markChanged()
    }

    fun setTool(value: MarkupToolbox) {
        tool = value
        markChanged()
    }

    /** Goes back to the tool used before the current one. */
    fun resetTool() = setTool(tool.copy(tool = tool.previousTool, previousTool = tool.tool))

    /** Switches to tool [kind], keeping the rest of the tool settings. */
    fun setToolKind(kind: Tool) = setTool(tool.withTool(kind))

    fun setSelection(value: Selection) {
        if (value == selection) return
        selection = value
        batchOpen = false
        markChanged()
    }

    fun setStatusMessage(value: String?) {
        statusMessage = value
        markChanged()
    }

    fun markChanged() = onUpdate()

    // ---------- changing pages ----------

    private fun store(page: MarkupPage) {
        pages[page.pageIndex] = page
        save(page.pageIndex)
    }

    // Boxes still staged are left out of what is saved, so a box placed and never kept is not
    // written.
    private fun save(index: Int) {
        val page = pages[index] ?: return
        val hidden = staged.filterValues { it == index }.keys
        onSave(if (hidden.isEmpty()) page else page.removing(hidden))
    }

    // Whether two states of a page hold the same marks; the time of the last change is not compared.
    private fun sameMarks(a: MarkupPage, b: MarkupPage): Boolean =
        a.rawStrokes == b.rawStrokes && a.rawShapes == b.rawShapes && a.rawBoxes == b.rawBoxes && a.rawImages == b.rawImages

    /** Makes [after] page [index] as one undo step (or part of the open batch). */
    private fun commit(index: Int, before: MarkupPage, after: MarkupPage) {
        // A change that leaves every mark as it was is no step.
        if (sameMarks(after, before)) return
        store(after)
        val open = batchStep?.takeIf { batchOpen && it == undoSteps.lastIndex && undoSteps[it].page == index }
        if (open != null) {
            undoSteps[open] = undoSteps[open].copy(after = after)
        } else {
            undoSteps += Step(index, before, after)
            if (batchOpen) batchStep = undoSteps.lastIndex
        }
        redoSteps.clear()
        markChanged()
        onCommit()
    }

    /** Changes page [index] by [transform], as one undo step. */
    fun updatePage(index: Int, transform: (MarkupPage) -> MarkupPage) {
        val before = page(index)
        batchOpen = false
        commit(index, before, transform(before))
    }

    fun updateCurrentPage(transform: (MarkupPage) -> MarkupPage) = updatePage(currentPage, transform)

    /** Changes [page] by [transform]; inside an open batch all such changes make one undo step. */
    fun editPage(page: MarkupPage, transform: (MarkupPage) -> MarkupPage) {
        val index = page.pageIndex
        commit(index, this.page(index), transform(page))
    }

    fun isBatchOpen(): Boolean = batchOpen

    /** Starts a batch: the changes made through [editPage] until the next other change undo together. */
    fun openBatch() {
        batchOpen = true
        // The batch's first change opens its own step.
        batchStep = null
    }

    /** Sets the page of [base] live to [transform] of [base], without an undo step (a gesture's frame). */
    fun replacePage(base: MarkupPage, transform: (MarkupPage) -> MarkupPage) {
        pages[base.pageIndex] = transform(base)
        markChanged()
    }

    /** Remembers the current page as the start of a gesture. */
    fun captureSnapshot() {
        batchOpen = false
        snapshot = currentPageState
    }

    /** Ends a gesture: what it changed becomes one undo step and is saved. */
    fun commitSnapshot() {
        val start = snapshot ?: return
        snapshot = null
        commit(start.pageIndex, start, page(start.pageIndex))
    }

    fun undo() {
        val step = undoSteps.removeLastOrNull() ?: return
        batchOpen = false
        store(step.before)
        redoSteps += step
        if (currentPage != step.page) goToPage(step.page)
        selection = Selection()
        markChanged()
    }

    fun redo() {
        val step = redoSteps.removeLastOrNull() ?: return
        batchOpen = false
        store(step.after)
        undoSteps += step
        if (currentPage != step.page) goToPage(step.page)
        selection = Selection()
        markChanged()
    }

    /** The point in the undo history that [rewindTo] can go back to. */
    val writePosition: Int get() = undoSteps.size

    /**
     * Folds the steps taken on page [index] since [position] into one, so placing a box by a tap
     * and typing into it undo together; when the page ended as it was, they are dropped.
     */
    fun rewindTo(position: Int, index: Int) {
        if (position !in 0 until undoSteps.size) return
        val steps = undoSteps.subList(position, undoSteps.size)
        val first = steps.firstOrNull { it.page == index } ?: return
        val before = first.before
        val after = page(index)
        steps.removeAll { it.page == index }
        if (!sameMarks(after, before)) undoSteps += Step(index, before, after)
        batchOpen = false
    }

    // ---------- adding marks ----------

    // A new mark carries the moment of the running recording.
    private fun withAudio(json: JsonObject): JsonObject =
        audioProvider()?.let { json.withFields("audio" to it.toJson()) } ?: json

    fun insertStroke(stroke: InkStroke) {
        val json = withAudio(stroke.copy(z = nextZ).toJson())
        updateCurrentPage { BadgeLayout.rebuild(it, strokes = it.rawStrokes + json) }
    }

    fun insertShape(shape: PageShape) {
        val json = withAudio(shape.copy(z = nextZ).toJson())
        updateCurrentPage { BadgeLayout.rebuild(it, shapes = it.rawShapes + json) }
    }

    /** Records when the stroke [stroke] began, the first time it is seen, and redraws. */
    fun notifyElementAdded(stroke: InkStroke) {
        if (stroke.id !in pendingMoments) audioProvider()?.let { pendingMoments[stroke.id] = it }
        markChanged()
    }

    /** Ends the drawing of mark [id]: it takes the moment its drawing began. */
    fun commitText(id: String) = onTextCommit(id, pendingMoments[id], currentPage)

    /**
     * Settles the audio moment of mark [id] on page [index]: with a [moment], the mark takes it
     * (within the step that added it); with none, the remembered moment is dropped.
     */
    fun onTextCommit(id: String, moment: AudioMoment?, index: Int) {
        pendingMoments.remove(id)
        moment ?: return
        val page = page(index)
        if ((page.rawStrokes + page.rawShapes + page.rawBoxes + page.rawImages).none { JsonReader.getString(it, "id") == id }) return
        fun stamp(list: List<JsonObject>) = list.map {
            if (JsonReader.getString(it, "id") == id) it.withFields("audio" to moment.toJson()) else it
        }
        val stamped = BadgeLayout.rebuild(page, stamp(page.rawStrokes), stamp(page.rawShapes), stamp(page.rawBoxes), stamp(page.rawImages))
        store(stamped)
        val last = undoSteps.lastOrNull()
        if (last != null && last.page == index) undoSteps[undoSteps.size - 1] = last.copy(after = stamped)
        markChanged()
    }

    /** Puts a copy of the selection beside it (20 units right and down) and selects the copy. */
    fun duplicateSelection() {
        if (selection.isEmpty) return
        var copied = Selection()
        updateCurrentPage { page ->
            BadgeLayout.place(page, BadgeLayout.capture(page, selection), InkVector(20.0, 20.0))
                .also { copied = it.second }.first
        }
        setSelection(copied)
    }

    /** Deletes the selected marks. */
    fun deleteSelection() {
        if (selection.isEmpty) return
        val ids = selection.strokes + selection.shapes + selection.boxes + selection.images
        updateCurrentPage { it.removing(ids) }
        setSelection(Selection())
    }

    /** [color] made fully opaque, as shapes are drawn. */
    fun opaque(color: String): String = color.take(7) + "FF"

    /** True when the selection holds a locked mark, which must not be moved, scaled or turned. */
    fun selectionHasLocked(): Boolean {
        val page = currentPageState
        fun locked(list: List<JsonObject>, ids: Set<String>) =
            list.any { JsonReader.getString(it, "id") in ids && JsonReader.getBoolean(it, "locked") == true }
        return locked(page.rawStrokes, selection.strokes) || locked(page.rawShapes, selection.shapes) ||
            locked(page.rawBoxes, selection.boxes) || locked(page.rawImages, selection.images)
    }

    // ---------- tape and highlighter ----------

    /**
     * A tap at [point] on a tape stroke of the current page reveals what it covers, or covers it
     * again. Returns false when no tape is there.
     */
    fun toggleTapeAt(point: InkVector): Boolean {
        val tape = MarkupOps.strokesOf(currentPageState).lastOrNull {
            it.tool == PenType.tape && MarkupOps.isNearPath(point, it.pathPoints, it.width / 2)
        } ?: return false
        updateCurrentPage { page ->
            MarkupOps.withStrokes(page, MarkupOps.strokesOf(page).map {
                if (it.id == tape.id) it.copy(revealed = if (it.revealed == true) null else true) else it
            })
        }
        return true
    }

    /**
     * With snapping to text on, a highlighter stroke over text lines becomes one straight stroke
     * along each line it covers, as tall as the line; with another mark style chosen, that mark is
     * laid instead. Returns false when the stroke is left to be inserted as drawn.
     */
    fun tryApplyHighlight(stroke: InkStroke): Boolean {
        val mark = tool.toHighlighterSettings().markType
        if (stroke.tool != PenType.highlighter || !tool.highlighterSnapsToText && mark == MarkStyle.highlight) return false
        val bounds = InkRect.boundsOf(stroke.pathPoints)
        if (bounds.isEmpty) return false
        // A line is covered when the stroke passes over its middle and overlaps it sideways.
        val lines = if (!tool.highlighterSnapsToText) emptyList() else textLines(currentPage).filter { line ->
            stroke.pathPoints.any { p -> p.y in line.minY..line.maxY && p.x in line.minX..line.maxX }
        }
        // Another mark than a highlight (an underline, a box…) is laid along the covered part of
        // each line, or along the stroke itself when it covers none.
        if (mark != MarkStyle.highlight) {
            val json = withAudio(stroke.copy(z = nextZ).toJson())
            val laid = if (lines.isEmpty()) HighlighterLayout.buildHighlighter(json, tool.toHighlighterSettings(), null)
            else MarkupConverter.layoutMarks(mark, lines.map { PageRect(maxOf(bounds.minX, it.minX), it.minY, minOf(bounds.maxX, it.maxX), it.maxY) }, json)
            laid ?: return false
            updateCurrentPage { BadgeLayout.rebuild(it, strokes = it.rawStrokes + laid.strokes, shapes = it.rawShapes + laid.shapes) }
            return true
        }
        if (lines.isEmpty()) return false
        val start = stroke.points.first()
        val end = stroke.points.last()
        val snapped = lines.mapIndexed { i, line ->
            val y = line.center.y
            val from = maxOf(bounds.minX, line.minX)
            val to = minOf(bounds.maxX, line.maxX)
            stroke.copy(
                id = if (i == 0) stroke.id else java.util.UUID.randomUUID().toString().uppercase(),
                width = line.height,
                points = Renderer.resample(listOf(start.copy(x = from, y = y), end.copy(x = to, y = y))),
            )
        }
        val z = nextZ
        val json = snapped.mapIndexed { i, s -> withAudio(s.copy(z = z + i).toJson()) }
        updateCurrentPage { BadgeLayout.rebuild(it, strokes = it.rawStrokes + json) }
        return true
    }

    // ---------- erasing ----------

    /** Erases along [path] on [page] with the eraser settings, live; the erase starts a gesture. */
    fun beginErase(path: List<InkVector>, page: MarkupPage) {
        if (snapshot == null) {
            snapshot = page
            batchOpen = false
        }
        val erased = MarkupOps.erase(
            page, path,
            // The precise eraser reaches half as far.
            radius = tool.eraserWidth / 2 * (if (tool.eraserMode == StrokeMode.precision) 0.5 else 1.0),
            wholeMarks = tool.eraserMode == StrokeMode.stroke,
            kinds = tool.eraserKinds,
            shapes = tool.eraserShapes,
        )
        if (erased != page) replacePage(page) { erased }
    }

    /** Ends an erase that began on [start]: what it took away is one undo step. */
    fun endErase(start: MarkupPage) {
        snapshot = null
        commit(start.pageIndex, start, page(start.pageIndex))
    }

    // ---------- text boxes ----------

    fun getSelectedId(): String? = selectedTextId

    /** Sets the text box open for typing. */
    fun setSelectedId(id: String?) {
        selectedTextId = id
        markChanged()
    }

    /** Box [id] on page [index], or null. */
    fun findTextBox(id: String, index: Int = currentPage): TextBox? =
        page(index).rawBoxes.firstOrNull { JsonReader.getString(it, "id") == id }?.let(TextBox::fromJson)

    /**
     * Puts [box] on the current page above everything, to be typed into. It is not saved until
     * [unmarkDeleted] keeps it. Returns the box as placed.
     */
    fun stageTextBox(box: TextBox): TextBox {
        val placed = box.copy(z = nextZ, audio = box.audio ?: audioProvider()?.toJson())
        staged[placed.id] = currentPage
        updateCurrentPage { BadgeLayout.rebuild(it, boxes = it.rawBoxes + placed.toJson()) }
        return placed
    }

    /** Keeps box [id]: it is saved from now on like any other mark. */
    fun unmarkDeleted(id: String) {
        val index = staged.remove(id) ?: return
        save(index)
    }

    /** Changes box [id] on page [index] by [transform], as one undo step. */
    fun updateTextBlock(id: String, index: Int = currentPage, transform: (TextBox) -> TextBox) {
        updatePage(index) { page ->
            BadgeLayout.rebuild(page, boxes = page.rawBoxes.map {
                if (JsonReader.getString(it, "id") == id) transform(TextBox.fromJson(it)).toJson() else it
            })
        }
    }

    /** Applies a character style to the open text box. */
    fun applyStyle(change: TextStyleChange) {
        val session = textSession ?: return
        session.applyStyle(change)
        onCommit()
        markChanged()
    }

    /** Applies a paragraph style to the open text box. */
    fun applyFormat(change: ParagraphChange) {
        val session = textSession ?: return
        session.applyFormat(change)
        onCommit()
        markChanged()
    }
}
