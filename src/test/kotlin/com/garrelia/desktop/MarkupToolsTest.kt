/*
 * Tests the desktop markup layer on a two-page PageEditor. DesktopMarkupEditor wraps that editor,
 * and strokes go in through its history as begin, extend and end. The results are read back from
 * the editor's page state as JSON strokes, boxes and images. The tests cover pen and highlighter
 * options, typing and formatting text boxes, saving and placing stickers, the ruler, and reloading
 * saved pages. Every page reports one text line from lines, which the highlighter snaps to. Pages
 * saved through onSave are collected in saved.
 */
package com.garrelia.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.garrelia.core.markup.StickerStore
import com.garrelia.core.markup.HighlighterSettings
import com.garrelia.core.markup.InkPoint
import com.garrelia.core.markup.InkRect
import com.garrelia.core.markup.InkStroke
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.JsonReader
import com.garrelia.core.markup.ListStyle
import com.garrelia.core.markup.MarkupPage
import com.garrelia.core.markup.MarkupToolbox
import com.garrelia.core.markup.PageEditor
import com.garrelia.core.markup.PointerKind
import com.garrelia.core.markup.Selection
import com.garrelia.core.markup.StickerFactory
import com.garrelia.core.markup.TextBox
import com.garrelia.core.markup.TextStyleChange
import com.garrelia.core.markup.Tool
import com.garrelia.core.markup.ZoomConverter
import com.garrelia.core.model.MarkStyle
import com.garrelia.core.model.roundHalfUp
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The markup tools as the page reader joins them: tool options, text boxes and their formats, stickers, the ruler. */
class MarkupToolsTest {
    /**
     * Pages handed to onSave collect here. The text box test reads the box back from the last page
     * saved.
     */
    private val saved = mutableListOf<MarkupPage>()

    // One text line across the middle of each page, as a PDF's words give them.
    private val line = InkRect(100.0, 390.0, 900.0, 410.0)
    /**
     * Every page reports the same single text line. That is the only text the highlighter can snap
     * to.
     */
    private val editor = PageEditor("pdf", 2, { 0.75 }, textLines = { listOf(line) }, onSave = { saved += it })
    private val markup = DesktopMarkupEditor(editor)

    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, ctrl: Boolean = false, shift: Boolean = false) =
        KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift)

    private fun draw(vararg points: InkPoint) {
        // begin must return true, meaning the stroke was accepted. The later points and the end
        // follow at rising times (0.0, 0.1, 0.2).
        assertTrue(markup.history.begin(editor.currentPage, points.first(), 0.0, PointerKind.mouse, 1.0))
        markup.history.extend(points.drop(1), 0.1)
        markup.history.end(points.last(), 0.2)
    }

    /**
     * This gives 21 points spread evenly from fromX to toX, with y raised by 0, 1 or 2 in turn so
     * the stroke is not perfectly straight. For example, across(300.0, 500.0, 398.0) runs x
     * through 300, 310 up to 500, with y between 398 and 400.
     */
    private fun across(fromX: Double, toX: Double, y: Double) =
        (0..20).map { InkPoint(fromX + (toX - fromX) * it / 20, y + (it % 3)) }.toTypedArray()

    /**
     * Strokes are stored as raw JSON on the page and parsed here. The default is the page
     * currently shown.
     */
    private fun strokes(page: MarkupPage = editor.currentPageState) = page.rawStrokes.map(InkStroke::fromJson)

    @Test
    fun `a colour and width chosen from the palette draw the next stroke`() {
        val pen = editor.tool.pen
        // This sets the pen's palette to a new colour and its widest width, then selects the pen
        // tool.
        editor.setTool(editor.tool.withPalette(pen.withColorAndWidth("#1E8E3E", pen.widths.last()), Tool.pen))
        draw(*across(100.0, 600.0, 800.0))
        val drawn = strokes().single()
        assertEquals("#1E8E3E", drawn.color)
        assertEquals(pen.widths.last(), drawn.width)
        // A colour the tool did not hold is added to its own, not put over one of them.
        assertEquals(pen.colors + "#1E8E3E", editor.tool.pen.colors)
    }

    @Test
    fun `the highlighter lays its chosen mark along the words it covers, or its highlight`() {
        fun choose(settings: HighlighterSettings) {
            val chosen = MarkupToolbox.fromHighlighterSettings(settings)
            editor.setTool(
                editor.tool.withTool(Tool.highlighter).copy(
                    highlighterMark = chosen.highlighterMark,
                    highlighterOpacity = chosen.highlighterOpacity,
                    highlighterSnapsToText = chosen.highlighterSnapsToText,
                ),
            )
        }
        choose(HighlighterSettings(snapsToText = true, opacity = 0.5).withMarkType(MarkStyle.underline))
        // The stroke runs at y 398 to 400, inside the text line's band from 390 to 410. Snapping
        // must therefore move it to the line's edge.
        draw(*across(300.0, 500.0, 398.0))
        val underline = strokes().single()
        // A thin line under the words, from where the stroke began to where it ended.
        assertTrue(underline.pathPoints.all { it.y > line.maxY })
        assertEquals(300.0, underline.pathPoints.minOf { it.x }, 1.0)
        assertEquals(500.0, underline.pathPoints.maxOf { it.x }, 1.0)

        // Undo removes the underline, so strokes().single() below sees only the highlight.
        editor.undo()
        choose(HighlighterSettings(snapsToText = true, opacity = 0.5))
        draw(*across(300.0, 500.0, 398.0))
        val highlight = strokes().single()
        // A highlight snapped to text takes the line's height as its width, 20 here.
        assertEquals(line.height, highlight.width, 0.01)
        // Opacity 0.5 is expected as the last two hex digits of the colour, "80".
        assertTrue(highlight.color.endsWith("80"))
    }

    @Test
    fun `a tapped text box takes what is typed and its format shortcuts, and keeps them`() {
        markup.layout.onTap(InkVector(200.0, 300.0))
        // The tap on an empty spot is expected to open an editing session. The !! fails the test
        // if no session opened.
        val session = markup.layout.session!!
        session.insertText(0, 0, "Who owns the boat?", isHardware = false)
        // This selects "Who", the first three characters, so the bold shortcut applies only to
        // them.
        session.setSelection(0, 3)
        // Typing holds back the editor's own keys, but not the formatting shortcuts.
        markup.typingDepth++
        assertFalse(markup.handleKeyEvent(key(Key.Z)))
        assertTrue(markup.handleKeyEvent(key(Key.B, ctrl = true)))
        assertTrue(markup.handleKeyEvent(key(Key.Eight, ctrl = true, shift = true)))
        markup.typingDepth--
        // The size goes up a point at a time.
        val zoom = session.currentStyle.sizePercent ?: -15
        assertEquals(13, roundHalfUp(ZoomConverter.zoomToScale(zoom)).toInt())
        editor.applyStyle(TextStyleChange.Size(ZoomConverter.stepZoom(zoom, 1).first))
        assertEquals(14, roundHalfUp(ZoomConverter.zoomToScale(session.currentStyle.sizePercent!!)).toInt())
        // Finishing the edit saves the page. The box is then read back from saved, not from the
        // live session.
        markup.layout.finishEditing()

        val box = TextBox.fromJson(saved.last().rawBoxes.single())
        assertEquals("Who owns the boat?", box.text)
        assertEquals(true, box.styleAt(0).bold)
        // bold at position 5 may be null rather than false, so null counts as not bold.
        assertEquals(false, box.styleAt(5).bold ?: false)
        assertEquals(ListStyle.bullet, box.getParagraph(0).list)
        // With no box written in, the same keys are left alone.
        assertFalse(markup.handleKeyEvent(key(Key.B, ctrl = true)))
    }

    @Test
    fun `a box made bold as a whole is drawn bold`() {
        // "Ask at the mill" is 15 characters, so the range 0 to 15 covers the whole text.
        val box = TextBox(x = 0.1, y = 0.1, width = 0.5, height = 0.1, text = "Ask at the mill").applyStyle(TextStyleChange.Bold(true), 0, 15)
        // Bold over all the words moves into the box itself.
        assertTrue(box.bold)
        assertTrue(box.runs.isEmpty())
        val shown = MarkupTextRenderer.buildAnnotatedString(box, 1.0, Density(1f), { FontFamily.Default })
        // Even with no runs, the renderer must still produce one bold span covering all 15
        // characters.
        assertTrue(shown.spanStyles.any { it.item.fontWeight == FontWeight.Bold && it.start == 0 && it.end == 15 })
    }

    @Test
    fun `a selection saved as a sticker is kept and placed again, and pictures keep their shape`() {
        draw(*across(100.0, 300.0, 800.0))
        editor.setSelection(Selection(strokes = strokes().map { it.id }.toSet()))
        val file = File(AppDirectories.dataDir, "MarkupStickers-test.json").apply { delete() }
        var preview: org.jetbrains.skia.Image? = null
        // The lambda only captures the rendered preview and returns null. The test then checks
        // that saveSticker still gave a result.
        assertNotNull(StickerFactory.saveSticker(editor, StickerStore(file)) { clipping ->
            val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
            preview = PageImageRenderer.renderPage(clipping, measurer, Density(1f), ReaderStyle())
            null
        })
        // The preview shows the ink, wherever on its page the selection was.
        val pixels = org.jetbrains.skia.Bitmap.makeFromImage(assertNotNull(preview))
        // This looks at the top byte of each colour, its alpha. At least one pixel must not be
        // fully transparent, meaning some ink was drawn.
        assertTrue((0 until pixels.width).any { x -> (0 until pixels.height).any { y -> pixels.getColor(x, y) ushr 24 != 0 } })

        // A new StickerStore on the same file reads the sticker back from disk.
        val kept = StickerStore(file).stickers.single()
        // The second page has no strokes, so the only stroke found there is the placed sticker.
        editor.goToPage(1)
        StickerFactory.insertSticker(editor, kept, null)
        val placed = strokes().single()
        // The copy lands round the middle of the page, selected, with the lasso in hand.
        assertEquals(500.0, (placed.pathPoints.minOf { it.x } + placed.pathPoints.maxOf { it.x }) / 2, 2.0)
        assertEquals(setOf(placed.id), editor.selection.strokes)
        assertEquals(Tool.lasso, editor.tool.tool)

        StickerFactory.insertFileSticker(editor, "picture.png", null, ratio = 0.5)
        val picture = editor.currentPageState.rawImages.single()
        val scale = editor.currentPageState.pdfCoordinateScale
        // The width is measured against 1000 and the height against the page's pdfCoordinateScale.
        // With those, the stored shape must come back to the requested ratio of 0.5.
        assertEquals(0.5, JsonReader.getDouble(picture, "height")!! * scale / (JsonReader.getDouble(picture, "width")!! * 1000), 1e-9)
    }

    @Test
    fun `the ruler straightens strokes along its edge and goes when it is put away`() = runBlocking {
        val ruler = ShapeUpdateCollector(markup, editor)
        // Emitting true shows the ruler. It must appear centred at x 500 and at half the page's
        // coordinate height.
        ruler.emit(true)
        val strip = assertNotNull(markup.history.line)
        assertEquals(InkVector(500.0, editor.currentPageState.pdfCoordinateScale / 2), strip.centre)
        // The angle is set to 0 so the ruler lies flat and its edge is a plain y value.
        markup.history.line = strip.copy(angle = 0.0)
        val edge = strip.centre.y - strip.thickness / 2
        // These points start 5 above the edge and wobble by up to 9. Every point must end up on
        // the edge within 0.01.
        draw(*(0..20).map { InkPoint(300.0 + it * 20, edge - 5 + (it % 4) * 3) }.toTypedArray())
        assertTrue(strokes().single().pathPoints.all { kotlin.math.abs(it.y - edge) < 0.01 })

        ruler.emit(false)
        assertNull(markup.history.line)
    }

    @Test
    fun `markup read after the editor is made replaces its pages and starts undo afresh`() {
        draw(*across(100.0, 300.0, 800.0))
        val stored = editor.currentPageState
        // The reopened editor has no text lines and no onSave. It only needs to hold the pages it
        // is given.
        val reopened = PageEditor("pdf", 2, { 0.75 })
        reopened.loadStoredPages(listOf(stored))
        assertEquals(stored.rawStrokes, reopened.page(0).rawStrokes)
        // The loaded pages start a fresh history, so undo has nothing to take back and the strokes
        // stay as loaded.
        reopened.undo()
        assertEquals(stored.rawStrokes, reopened.page(0).rawStrokes)
    }
}
