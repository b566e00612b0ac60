package com.garrelia.core.markup

import com.garrelia.core.model.PaperStyle
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonObject

/**
 * Coordinates text boxes and sticky notes with the markup canvas: selection,
 * interactive resizing handles, tap hit-testing, and committing edits.
 */
class TextBoxController(
    private val editor: PageEditor,
    private var layout: ShapeLayout.BoxTextMeasurer
) {
    private var _session: EditSession? = null
    val session: EditSession? get() = _session
    private var activeId: String? = null
    var activePage = 0
        private set

    /** The tap point that opened an already selected box for editing. */
    private var lastPoint: InkVector? = null
    /** Writing position to rewind to when a tapped-in box ends up blank. */
    private var savedPosition: Int? = null

    /** Index of the paragraph of a box under a point, or null. */
    var hitTester: (TextBox, InkVector) -> Int? = { _, _ -> null }
    /** Invoked whenever the edited box changes or editing ends. */
    var onChange: () -> Unit = {}

    init {
        // Every editor commit refits the box being edited. This replaces any earlier onCommit
        // handler.
        editor.onCommit = { refitActive() }
    }

    fun setLayout(layout: ShapeLayout.BoxTextMeasurer) {
        this.layout = layout
    }

    /** Scale of the page the active box is on. */
    private fun activeScale(): Double = editor.page(activePage).pdfCoordinateScale

    fun select(id: String?) {
        if (id == null) {
            if (activeId != null) finishEditing()
            return
        }
        // Reselecting the open box is a no-op. Another id ends the current edit first.
        if (activeId == id) return
        if (activeId != null) finishEditing()
        openBox(id)
    }

    private fun openBox(id: String) {
        // An unknown id opens nothing, after any current edit was already finished by select.
        val box = editor.findTextBox(id) ?: return
        activeId = id
        activePage = editor.currentPage

        var working = box
        // Fit only horizontal sticky notes.
        if (box.kind == Positioning.sticky && !box.vertical) {
            // Horizontal sticky notes are fitted to their text when opened.
            working = refit(working)
        }
        _session = EditSession(working)

        editor.textSession = _session
        if (editor.getSelectedId() != id) editor.setSelectedId(id)
        onChange()
    }


    /** A new box spanning the dragged rectangle: a sticky note in the tool's
     * sticky style, or a text box in the input style whose height grows to
     * its text when horizontal. */
    private fun createBox(p1: InkVector, p2: InkVector, isSticky: Boolean): TextBox {
        val scale = editor.currentPageState.pdfCoordinateScale
        // The bounds are normalized, so any drag direction works. The minimum sizes below keep a
        // tiny drag usable.
        val r = InkRect.boundsOf(listOf(p1, p2))
        val tool = editor.tool
        return if (isSticky) {
            // The copy below replaces the created frame with the dragged rectangle.
            TextBox.createSticky(
                cx = r.center.x / 1000,
                cy = r.center.y / scale,
                stickyHeight = 1000 / scale,
                color = tool.sticky.selectedColor,
                p = PaperStyle.fromName(tool.stickyPaper) ?: PaperStyle.plain
            )
                .copy(
                    x = r.minX / 1000,
                    y = r.minY / scale,
                    width = max(r.width / 1000, 0.06),
                    height = max(r.height / scale, 0.06)
                )
                .let { box ->
                    tool.stickyStyle?.let { box.copyStyleFrom(it) } ?: box
                }
        } else {
            var box = tool.textStyle.copy(
                id = UUID.randomUUID().toString().uppercase(),
                x = r.minX / 1000,
                y = r.minY / scale,
                width = max(r.width / 1000, 0.08),
                height = max(r.height / scale, 0.03),
                text = "",
                autoWidth = false
            )
            // Horizontal boxes grow their height to the measured text
            if (!box.vertical) {
                val natural = ShapeLayout.fitFontSize(
                    box, 1000.0, scale, layout).second
                box = box.copy(height = max(box.height, natural))
            }
            box
        }
    }


    /** Places a box from a drag or a tap and opens it for editing; a tap on
     * an existing sticky note opens, expands or toggles that note instead. */
    fun insertBox(p1: InkVector, p2: InkVector,
                           isSticky: Boolean, isText: Boolean) {
        if (!isSticky) {
            if(isText)
            {
                // A text tap without sticky goes through tap handling, and p2 is ignored.
                onTap(p1)
            }
            else{
                if (activeId != null) finishEditing()
                val created = editor.stageTextBox(createBox(p1, p2, false))
                // A drag is deliberate placement: commit there, don't re-anchor
                // the writing position to the last typed note.
                savedPosition = null
                editor.setSelectedId(created.id)
                select(editor.getSelectedId())
            }
            return
        }
        if(isText) {
            val notes = BadgeLayout.hitTest(editor.currentPageState, p1,
                setOf(BadgeLayout.FilterCategory.stickyNotes))
                    ?.boxes?.firstOrNull()
                    ?.let { editor.findTextBox(it) }
            if (notes != null && notes.kind == Positioning.sticky) {
                if (notes.collapsed) {
                    // Tapping a collapsed note only expands it and does not open it.
                    editor.updateTextBlock(notes.id) { it.copy(collapsed = false) }
                    return
                }
                // A checklist toggle consumes the tap.
                if (tryToggleItem(notes.id, p1)) {
                    return
                }
                if (activeId != null) {
                    finishEditing()
                }
                editor.setSelectedId(notes.id)
                select(editor.getSelectedId())
                return
            }
        }
        if (activeId != null) {
            finishEditing()
        }
        val noted: TextBox
        if(isText){
            val scale = editor.currentPageState.pdfCoordinateScale
            val tool = editor.tool
            val size = tool.sticky.selectedWidth
            // Square note in page units with its top-left at the tap: width is size, height is
            // size * 1000 / scale.
            noted = TextBox.createSticky(
                cx = (p1.x / 1000 + size / 2),
                cy = (p1.y / scale + size * 1000 / scale / 2),
                stickyHeight = 1000 / scale,
                color = tool.sticky.selectedColor,
                p = PaperStyle.fromName(tool.stickyPaper) ?: PaperStyle.plain
            ).copy(width = size, height = size * 1000 / scale).moveBy(0.0, 0.0).let { box ->
                tool.stickyStyle?.let { box.copyStyleFrom(it) } ?: box
            }
        }
        else{
            noted = createBox(p1, p2, true)
        }

        val text = editor.stageTextBox(noted)
        editor.setSelectedId(text.id)
        select(editor.getSelectedId())
    }

    /** The text box under [p], if any. */
    fun findTextBoxAt(p: InkVector): String? {
        val r = BadgeLayout.hitTest(editor.currentPageState, p,
            setOf(BadgeLayout.FilterCategory.textBoxes))
        return r?.boxes?.firstOrNull()
            ?.takeIf { editor.findTextBox(it)?.kind == Positioning.text }
    }

    /**
     * Text tap handling: ends the current edit if there is one, otherwise
     * selects the text box under [p] (opening it when it was already the only
     * selected box), clears a non-empty selection, or starts a new text box
     * there.
     */
    fun onTap(p: InkVector) {
        if (editor.isEditing) return
        // While a box is being edited, a tap only ends that edit.
        if (activeId != null) { finishEditing(); return }

        val boxId = findTextBoxAt(p)
        if (boxId != null) {
            if (tryToggleItem(boxId, p)) {
                return
            }
            // A second tap on the box that is the sole selection opens it. savedPosition is
            // cleared so that, if emptied, it is only removed when it has no shape.
            if(editor.selection.boxes == setOf(boxId) && editor.selection.count==1)
            {
                editor.setSelection(Selection())
                lastPoint = p
                savedPosition = null
                editor.setSelectedId(boxId)
                select(editor.getSelectedId())
            }
            else{
                editor.setSelection(Selection(boxes= setOf(boxId)))
            }
            return  // existing text boxes open on a second tap
        }

        // A tap on empty space first clears a selection. Only a tap with nothing selected creates
        // a box.
        if (editor.selection.isEmpty == false) {
            editor.setSelection(Selection())
            return
        }

        // The position is read before staging and stored after it. A non-null savedPosition marks
        // the box as tap-placed, so finishing it blank removes it and rewinds here.
        val pendingPosition = editor.writePosition
        val text = editor.stageTextBox(createTextBoxAt(p))
        savedPosition = pendingPosition
        editor.setSelectedId(text.id)
        select(editor.getSelectedId())
    }


    /**
     * A new text box in the input style anchored at the tap. Vertical boxes
     * are centered horizontally on the tap; horizontal ones are measured to
     * their text and placed so the first line sits at the tap.
     */
    fun createTextBoxAt(p: InkVector): TextBox {
        val scale = editor.currentPageState.pdfCoordinateScale
        val style = editor.tool.textStyle
        val newBox = style.copy(
            id = UUID.randomUUID().toString().uppercase(),
            text = ""
        )
        if (newBox.vertical) {
            // The style's frame is turned for vertical text. Example: style 0.3 by 0.05 at scale
            // 1400 is 300 by 70 page units, which becomes w 0.07 and h about 0.214, i.e. 70 by
            // 300.
            val w = max(newBox.height * scale / 1000,
                0.06)
            val h = min(newBox.width * 1000 / scale, 1.0)
            return newBox.copy(
                width = w, height = h,
                // centered horizontally on the tap
                x = p.x / 1000 - w / 2,
                y = p.y / scale
            ).moveBy(0.0, 0.0)
        }
        val grown = newBox.copy(
            x = p.x / 1000,
            y = p.y / scale,
            autoWidth = true,
        )
        val measured = ShapeLayout.fitFontSize(grown, 1000.0, scale, layout)
        val sized = grown.copy(width = measured.first, height = measured.second)
        return sized
            .copy(
                // shift so the tap lands on the text's left inset and vertical middle
                    x = sized.x - sized.width * sized.shape.insets.left,
                    y = sized.y - sized.height / 2
            )
            .moveBy(0.0, 0.0)
    }

    // ---------- handles ----------

    /**
     * The box resize handles are offered for: the box being edited, or else
     * the single selected unlocked text box; only when it is not rotated.
     */
    val activeBox: TextBox?
        get() {
            // The edited box gets handles even if locked or a sticky note. Otherwise only a single
            // selected, unlocked text box does.
            val box = _session?.document?.takeIf { activeId != null }
                ?: editor.selection.takeIf { it.count == 1 }
                    ?.boxes?.firstOrNull()
                    ?.let { editor.findTextBox(it) }
                    ?.takeIf { it.kind == Positioning.text && !it.locked }
            // Rotated boxes never get handles.
            return box?.takeIf { it.rotation == 0.0 }
        }

    /** Handles for the active box: left/right edge centers and
     * bottom-middle. */
    fun getCornerHandles(): List<Pair<Side, InkVector>> {
        val box = activeBox ?: return emptyList()
        val scale = editor.currentPageState.pdfCoordinateScale
        val px = InkRect(
            minX = box.x * 1000,
            minY = box.y * scale,
            maxX = (box.x + box.width) * 1000,
            maxY = (box.y + box.height) * scale
        )

        return listOf(
            Side.left to InkVector(px.minX, px.center.y),
            Side.right to InkVector(px.maxX, px.center.y),
            Side.bottom to InkVector(px.center.x, px.maxY)
        )
    }

    /** The handle nearest to [p] within [radius], if any. */
    fun handleAt(p: InkVector, radius: Double): Side? =
        getCornerHandles()
            .filter { it.second.distanceTo(p) <= radius }
            .minByOrNull { it.second.distanceTo(p) }
            ?.first

    /** Resizes box [id] by dragging [side] to [p]: live in the edit session
     * when it is the box being edited, otherwise written into [page]. */
    fun dragHandle(id: String, side: Side, p: InkVector, page: MarkupPage) {
        val scale = page.pdfCoordinateScale
        val current = _session?.document
        if (activeId == id && current != null) {
            // A box being edited is resized in the session only. The page is written when editing
            // finishes.
            _session?.update { resizeBox(side, p, scale, it) }
            onChange()
            return
        }
        // The box is found by its "id" in the page JSON. A missing or unparseable entry leaves the
        // page unchanged.
        val entry = page.rawBoxes.firstOrNull { JsonReader.getString(it, "id") == id } ?: return
        val box = TextBox.fromJson(entry) ?: return
        val json = resizeBox(side, p, scale, box).toJson()
        // Successive drag moves join one open batch instead of opening a batch per move.
        if (!editor.isBatchOpen()) {
            editor.openBatch()
        }
        editor.editPage(page) { replaceEntry(id, json, it) }
    }

    /** Ends editing unless [p] touches a handle of the edited box on [page]
     * while the text tool is active. Returns true when editing was ended. */
    fun dismissOnTouch(p: InkVector, radius: Double, page: Int): Boolean {
        if (activeId == null) return false
        // Touching a handle of the edited box on its own page with the text tool keeps editing.
        if (page == activePage && editor.tool.tool == Tool.text && handleAt(p, radius) != null) {
            return false
        }
        finishEditing()
        return true
    }

    /** The grab area of the box being edited; vertical boxes get a strip
     * below the box, [slack] further down. */
    fun getHandleBounds(slack: Double): ShapeLayout.Rect? {
        val box = _session?.document?.takeIf { activeId != null } ?: return null
        val scale = editor.page(activePage).pdfCoordinateScale
        return if(!box.vertical) {
            ShapeLayout.pageRect(box, 1000.0, scale)
        }
        else {
            val r = ShapeLayout.scaledRect(box, 1000.0, scale)
            // The strip starts slack below the box. It is at least 6 font sizes wide and 1.6 font
            // sizes tall.
            ShapeLayout.Rect(
                r.left,
                r.bottom + slack,
                max(r.width, box.fontSize * 6),
                box.fontSize * 1.6
            )
        }
    }

    /** True when [p] on [page] lies inside the grab area of the box being
     * edited. */
    fun isInsideHandle(page: Int, p: InkVector, slack: Double): Boolean {
        if(page!=activePage){
            return false
        }
        val box = getHandleBounds(slack) ?: return false
        // Edges count as inside.
        return p.x >= box.left && p.x <= box.right &&
                p.y >= box.top && p.y <= box.bottom
    }


    /**
     * Fits a box to its text: sticky notes take their fitted height within
     * the page, horizontal text boxes grow to the measured size (pinned boxes
     * take it exactly) and are kept on the page. Other boxes are unchanged.
     */
    fun refit(box: TextBox): TextBox {
        val scale = activeScale()
        if (box.kind == Positioning.sticky) {
            // Height is the fitted height, capped at the room left below the box, but never capped
            // below the current height. Example: y 0.9, height 0.05, fitted 0.2 gives min(0.2,
            // max(0.1, 0.05)) = 0.1.
            return box.copy(
                height = min(ShapeLayout.fitHeight(box, 1000.0, scale, layout),
                    max(1 - box.y, box.height))
            )
        }
        if (box.kind == Positioning.text && !box.vertical) {
            val (width, height) = ShapeLayout.fitFontSize(box, 1000.0, scale, layout)
            var sized = box
            // Pinned boxes take the measured width and height exactly. Unpinned boxes keep their
            // width and only grow in height.
            if (sized.autoWidth) {
                sized = sized.copy(width = width)
            }
            val tall = sized.copy(height = if (sized.autoWidth) height else max(height, sized.height))
            // The cap is the room below the box but at least 0.03, so a box near the bottom edge
            // can still extend past it. Example: y 0.99 gives a cap of 0.03.
            return tall.copy(height = min(tall.height, max(1 - tall.y, 0.03)))
        }
        return box
    }

    /** Commit the current edit. A text box whose text is blank and that has
     * no shape, or was just placed by a tap, is removed instead and the
     * writing position rewound. With [commit], the box is selected again. */
    fun finishEditing(commit: Boolean = false) {
        // With no active edit, this finishes the box that is only selected, on the current page.
        val id = activeId ?: editor.getSelectedId() ?: return
        val page = if (activeId != null) activePage else editor.currentPage
        // Session state is cleared before the page updates below, so if those updates fire
        // onCommit, refitActive finds no session and does nothing.
        val doc = _session?.stripTrailingNewlines()
        _session = null
        activeId = null
        editor.textSession = null
        val savedPos = savedPosition
        savedPosition = null
        lastPoint = null
        val text = editor.findTextBox(id, page)
        if (text != null) {
            val body = doc?.text ?: text.text
            // A blank text box is removed when it has no shape or was placed by a tap (savedPos
            // set). A blank shaped box opened by a second tap is kept.
            if(text.kind==Positioning.text && body.isBlank() && (
                        text.shape == BoxShape.none || savedPos!=null))
            {
                // Blank text boxes are not kept
                editor.updatePage(page) { state ->
                    state.removing(setOf(id))
                }
            }
            else
            {
                editor.updateTextBlock(id, page) { box ->
                    applyTextStyle(body, doc, box)
                }
            }
        }
        editor.unmarkDeleted(id)
        if (savedPos != null) {
            // The position is rewound whether the tap-placed box was removed or kept.
            editor.rewindTo(savedPos, page)
        }
        if(editor.getSelectedId() != null) {
            editor.setSelectedId(null)
        }
        // Reselect only if the box survived and is on the current page.
        if (commit && page == editor.currentPage && editor.findTextBox(id, page) != null) {
            editor.setSelection(Selection(boxes = setOf(id)))
        }
        onChange()
    }

    /** The stored box with the edited text, style and paragraphs; text boxes
     * also take the edited frame, sticky notes the edited height. */
    private fun applyTextStyle(text: String, previous: TextBox?, box: TextBox): TextBox {
        var full = box.copy(text = text)
        if (previous != null) {
            full = full.copy(runs = previous.runs, paragraphs = previous.paragraphs)
                .withStyle(previous.currentStyle())
        }
        // Text boxes take the whole edited frame, including pinned. Sticky notes keep the stored
        // position and width and take only the edited height.
        return if (previous != null && box.kind == Positioning.text) {
            full.copy(
                x = previous.x,
                y = previous.y,
                width = previous.width,
                height = previous.height,
                autoWidth = previous.autoWidth
            )
        } else if (previous != null && box.kind == Positioning.sticky) {
            full.copy(height = previous.height)
        } else {
            full
        }
    }

    /**
     * Refits the box being edited after an editor commit; vertical boxes are
     * left as they are.
     */
    private fun refitActive() {
        if (_session == null) return
        // Vertical boxes are not refitted on commit. resizeActive widens them instead.
        if(!_session!!.document.vertical) {
            _session!!.update(::refit)
        }
        onChange()
    }

    /** Resize the box being edited to its current text: vertical text boxes
     * widen to their columns, all others are refitted. */
    fun resizeActive() {
        if (_session == null) return
        val box = _session!!.document
        if(box.kind == Positioning.text && box.vertical)
        {
            _session!!.update(::grownColumns)
        }
        else{
            _session!!.update(::refit)
        }
        onChange()
    }

    /**
     * Widens a vertical box to the left (right edge fixed) until its columns
     * fit; never shrinks.
     */
    private fun grownColumns(box: TextBox): TextBox {
        val scale = activeScale()
        val overspace = box.shape.insets
        // Needed width from the text measured at the box height
        val textHeight =
            layout.estimateHeight(
                box,
                box.height * scale * (1 - overspace.top - overspace.bottom),
                1.0
            ) / max(1 - overspace.left - overspace.right, 0.1)+2
        // There is 1 unit of tolerance before growing. The width is capped at box.x + box.width,
        // so the new x is never below 0.
        if(textHeight <= (box.width * 1000 +1)) return box

        val newWidth = min(textHeight / 1000, box.x + box.width)
        return box.copy(x = box.x + box.width - newWidth, width = newWidth)
    }

    /** [box] with [side] dragged to [p], then fitted to its text and kept on
     * the page. */
    private fun resizeBox(side: Side, p: InkVector, scale: Double, box: TextBox): TextBox {
        val right = box.x + box.width
        val minWidth = 0.04
        val sized = when (side) {
            Side.left -> {
                // The left edge stays in [0, right - minWidth] and the right edge stays fixed.
                val left = min(max(p.x / 1000, 0.0), right - minWidth)
                box.copy(x = left, width = right - left)
            }
            // Width is kept between minWidth and the page's right edge.
            Side.right -> box.copy(width = min(max(p.x / 1000 - box.x, minWidth), 1 - box.x))
            // Height is at least 0.03 and stops at the page bottom.
            Side.bottom -> box.copy(height = min(max(p.y / scale - box.y, 0.03), 1 - box.y))
            Side.corner -> box.copy(
                width = min(max(p.x / 1000 - box.x, minWidth), 1 - box.x),
                height = min(max(p.y / scale - box.y, 0.03), 1 - box.y)
            )
        }
        // Dragging a side of a pinned box sets its height to the text exactly
        val exactHeight = sized.autoWidth && (side == Side.left || side == Side.right)
        // Any handle drag unpins the box, so later refits keep its dragged width.
        var resized = sized.copy(autoWidth = false)
        // Vertical boxes only widen leftward to fit their columns, as in grownColumns. The dragged
        // height is kept and the text height is not fitted.
        if (resized.vertical) {
            val insets = resized.shape.insets
            val needed = (layout.estimateHeight(
                resized,
                resized.height * scale * (1 - insets.top - insets.bottom),
                1.0
            ) / max(1 - insets.left - insets.right, 0.1) + 2) / 1000
            if (needed > resized.width) {
                val rightEdge = resized.x + resized.width
                val width = min(needed, rightEdge)
                resized = resized.copy(x = rightEdge - min(needed, rightEdge), width = width)
            }
            return resized
        }
        val natural = ShapeLayout.fitFontSize(resized, 1000.0, scale, layout).second
        return resized.copy(
            height = min(if (exactHeight) natural else max(resized.height, natural), 1 - resized.y)
        )
    }

    /** [page] with the entry of box [id] replaced by [json]. */
    private fun replaceEntry(id: String, json: JsonObject, page: MarkupPage): MarkupPage =
        BadgeLayout.rebuild(page, boxes = page.rawBoxes.map { entry ->
            if (JsonReader.getString(entry, "id") == id) json else entry
        })

    /**
     * Toggles the checklist item under a tap on an unrotated horizontal box.
     * Returns true when the tap landed on a paragraph of a box that has
     * checklist items.
     */
    fun tryToggleItem(id : String, p: InkVector): Boolean {
        val box = editor.findTextBox(id) ?: return false
        // Rotated, vertical or collapsed boxes never toggle.
        if (box.rotation != 0.0 || box.vertical || box.collapsed) return false
        if (box.paragraphs.none { it.list == ListStyle.checklist }) return false

        val index = hitTester(box, p) ?: return false
        val range = box.lineRanges().getOrNull(index) ?: return false
        // The change spans only the paragraph's first line.
        val line = range.first
        editor.updateTextBlock(id) { target ->
            target.setCheckedItem(index, line)
        }
        return true
    }

    /** Flip one checklist item's checked state in place. */
    private fun TextBox.setCheckedItem(index: Int, line: Int): TextBox =
        applyChange(
            ParagraphChange.Check(!getParagraph(index).checked),
            line,
            line
        )

    /**
     * corner is resizable but getCornerHandles never offers it.
     */
    enum class Side {
        left,
        right,
        bottom,
        corner
    }
}
