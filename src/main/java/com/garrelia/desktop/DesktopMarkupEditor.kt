package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.garrelia.core.markup.ActionResolver
import com.garrelia.core.markup.AudioMoment
import com.garrelia.core.markup.BadgeLayout
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.JsonReader
import com.garrelia.core.markup.MarkupFormat
import com.garrelia.core.markup.PageEditor
import com.garrelia.core.markup.PageLayout
import com.garrelia.core.markup.Selection
import com.garrelia.core.markup.ShapeLayout
import com.garrelia.core.markup.StrokeController
import com.garrelia.core.markup.TextBox
import com.garrelia.core.markup.TextBoxController
import com.garrelia.core.markup.applyFormatting

/**
 * Desktop markup coordinator. Holds shared mutable state and wires the callbacks between
 * [PageEditor], [StrokeController], [TextBoxController], [PageLayout] and the
 * desktop-specific keyboard mapping.
 */
class DesktopMarkupEditor(val document: PageEditor) {

    /* ── Embedded markup modules ─────────────────────────── */
    val history = StrokeController(document)
    val layout = TextBoxController(document, TextMeasurer2())

    /* ── Cursor + interaction state ─────────────────────── */
    var cursorVisible by mutableStateOf(false)
    var dragging by mutableStateOf(false)
    var editing by mutableStateOf(false)
    var redrawPending by mutableStateOf(false)
    /**
     * Page heights and page count are read from the document on demand rather than cached here.
     */
    val pointerHandler = PageLayout({ document.page(it).pdfCoordinateScale }, ::getPageCount)
    var overlayVisible by mutableStateOf(false)
    var onRepaint: () -> Unit = {}
    internal var activeTool: RecordingController? = null

    /* ── The parts the zoom window writes through ─────────── */
    val zoomLayout: PageLayout get() = pointerHandler
    val zoomEditor: PageEditor get() = document
    val zoomHistory: StrokeController get() = history

    /** Whether the zoom window is open under the page. */
    var showMarkupZoomWindow: Boolean
        get() = overlayVisible
        set(value) {
            overlayVisible = value
        }

    /* ── Dirty tracking ─────────────────────────────────── */
    var dirty by mutableStateOf(false)

    /* ── Cursor provider ────────────────────────────────── */
    var cursorProvider: () -> InkVector? = { null }

    /* ── Revision ───────────────────────────────────────── */
    var revision by mutableIntStateOf(0)

    /* ── Text box cursor index ──────────────────────────── */
    var cursorIndex by mutableIntStateOf(0)
    /* ── Mirrors of document flags ──────────────────────── */
    var hasSelection by mutableStateOf(false)
        private set
    var hasClipboard by mutableStateOf(false)
        private set

    /* ── Typing mode depth (balanced by TypingEffect) ────── */
    var typingDepth = 0

    init {
        pointerHandler.setOnChange { onSelectionChanged() }
        document.audioProvider = ::getActiveSource
        layout.onChange = { onCursorMoved() }
        history.setSelectionListener(::onInsertMarkup)
        document.onUpdate = ::onDocumentChanged
    }

    /**
     * Try to apply a tap with the active tool, else hand it to the pointer handler.
     * Returns true if the tap was consumed.
     */
    fun applyToolAt(pageIndex: Int, tapPt: InkVector, charW: Double): Boolean {
        // Active tool clipping first.
        val tool = activeTool
        // The tool is only tried when it has a selected recording. Otherwise the tap goes straight
        // to the fallback below.
        if (tool != null && tool.selectedRecording != null) {
            // Switch to the tapped page before loading it, so the document's current page matches
            // the page being clipped.
            document.goToPage(pageIndex)
            val page = document.page(pageIndex)
            val clip = BadgeLayout.hitTest(
                page, tapPt, BadgeLayout.FilterCategory.entries.toSet(), charW
            )
            if (clip != null && tool.playMarkup(
                    document.findNearestAnnotation(clip)
                )
            ) {
                return true
            }
        }

        // Fall back to the pointer handler.
        return if (overlayVisible && !document.isEditing) {
            pointerHandler.scrollToPage(pageIndex, tapPt)
            true
        } else false
    }

    /* ── Keyboard mapping ───────────────────────────────── */

    /**
     * Map a key event to a (action, tool?) tuple via [ActionResolver] + apply it.
     * Returns true if the key was consumed.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only KeyDown is handled. KeyUp and other event types return false so they are never
        // consumed.
        if (event.type != KeyEventType.KeyDown) return false
        // On macOS the Command (Meta) key stands in for Ctrl, so the same bindings resolve on
        // every platform.
        val cmdOrCtrl = if (AppDirectories.isMac) event.isMetaPressed else event.isCtrlPressed
        // Formatting shortcuts reach the text box being written in, typing or not.
        if (cmdOrCtrl && document.textSession != null) {
            val format = formatKeys[event.key]?.let { MarkupFormat.fromChar(it, event.isShiftPressed) }
            if (format != null) return applyFormatting(document, format)
        }
        // Keys are ignored while typing mode is active.
        if (typingDepth > 0) return false

        /* Normalize Key.XXX → String and delegate to ActionResolver. */
        val keyStr = when (event.key) {
            Key.Z -> "z"
            Key.One -> "1"; Key.Two -> "2"; Key.Three -> "3"; Key.Four -> "4"
            Key.Five -> "5"; Key.Six -> "6"; Key.Seven -> "7"; Key.Eight -> "8"; Key.Nine -> "9"
            Key.Backspace -> "Backspace"
            Key.Delete -> "Delete"
            Key.D -> "d"
            Key.Escape -> "Escape"
            else -> return false
        }
        val match = ActionResolver.resolveKey(
            keyStr, cmdOrCtrl, event.isShiftPressed, event.isAltPressed,
        ) ?: return false

        return when (match.action) {
            ActionResolver.Action.undo -> { document.undo(); true }
            ActionResolver.Action.redo -> { document.redo(); true }
            ActionResolver.Action.tool -> {
                // The key counts as consumed even when the match carries no tool.
                match.requestedTool?.let { document.setToolKind(it) }
                true
            }
            ActionResolver.Action.duplicate -> {
                // With an empty selection this returns false, leaving the key unconsumed for other
                // handlers. The same applies to delete and deselect.
                if (document.selection.isEmpty) false else { document.duplicateSelection(); true }
            }
            ActionResolver.Action.delete -> {
                if (document.selection.isEmpty) false else { document.deleteSelection(); true }
            }
            ActionResolver.Action.deselect -> {
                if (document.selection.isEmpty) false else { document.setSelection(Selection()); true }
            }
        }
    }

    /** The keys of the formatting shortcuts, as [MarkupFormat.fromChar] reads them. */
    private val formatKeys = mapOf(
        Key.B to 'b', Key.I to 'i', Key.U to 'u', Key.X to 'x', Key.L to 'l', Key.Seven to '7', Key.Eight to '8',
        Key.LeftBracket to '[', Key.RightBracket to ']', Key.Backslash to '\\',
    )

    /* ── Typing mode depth management ───────────────────── */

    /** Call from a @Composable while text is being typed; key handling is suspended meanwhile. */
    @Composable
    fun TypingEffect() {
        // Depth is a counter, not a flag, so nested or overlapping TypingEffect calls keep keys
        // suspended until the last one is disposed. Each entry into composition adds one and each
        // disposal removes one.
        DisposableEffect(Unit) {
            typingDepth++
            onDispose { typingDepth-- }
        }
    }

    /* ── Internal hook bodies ───────────────────────────── */

    private fun onSelectionChanged() {
        // Keep the document on the pointer handler's page.
        if (document.currentPage != pointerHandler.pageIndex) {
            document.goToPage(pointerHandler.pageIndex)
        }
        // Bumping revision lets Compose readers observe the change. onRepaint then asks the host
        // to redraw.
        revision++
        onRepaint()
    }

    private fun onCursorMoved() {
        revision++
    }

    private fun onInsertMarkup(pt: InkVector) { layout.onTap(pt); revision++ }

    private fun onDocumentChanged() {
        revision++
        if (hasSelection != document.isEditing) hasSelection = document.isEditing
        if (hasClipboard != document.selectionHasLocked()) hasClipboard = document.selectionHasLocked()
    }

    /* ── Helper classes ─────────────────────────────────── */

    private class TextMeasurer2 : ShapeLayout.BoxTextMeasurer {

        /**
         * Width is text length × lineHeight × 0.5 × cw. For example, 10 characters at lineHeight
         * 20 and cw 1.0 give 100.
         */
        override fun measureLine(box: TextBox, cw: Double): Double =
            box.text.length * box.fontSize * 0.5 * cw

        /**
         * Height is lineHeight × 1.2 × cw. For example, lineHeight 20 and cw 1.0 give 24.
         */
        override fun measureBlock(box: TextBox, cw: Double, maxW: Double): Double =
            box.fontSize * 1.2 * cw
    }

    private fun getPageCount(): Int = document.pageCount

    /** Supplies the active tool's current markup to the document. */
    private fun getActiveSource(): AudioMoment? = activeTool?.currentMarkup()
}

/** The audio moment stamped on the first mark of [selection] on the current page, if any. */
private fun PageEditor.findNearestAnnotation(selection: Selection): AudioMoment? {
    val page = currentPageState
    val ids = selection.strokes + selection.shapes + selection.boxes + selection.images
    return (page.rawStrokes + page.rawShapes + page.rawBoxes + page.rawImages)
        .filter { JsonReader.getString(it, "id") in ids }
        .firstNotNullOfOrNull { AudioMoment.fromJson(it) }
}

/** Applies [transform] to each selected text box of the current page. */
internal fun update(editor: PageEditor, transform: (TextBox) -> TextBox) {
    for (id in editor.selection.boxes) editor.updateTextBlock(id, editor.currentPage, transform)
}

/** As [update], while the text format bar is [enabled]; a disabled bar changes nothing. */
internal fun update(enabled: Boolean, editor: PageEditor, transform: (TextBox) -> TextBox) {
    if (enabled) update(editor, transform)
}
