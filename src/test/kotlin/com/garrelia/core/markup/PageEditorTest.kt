/*
 * Drives PageEditor through StrokeController and TextBoxController the way the views drive them,
 * then checks currentPageState, the pages handed to onSave, the selection and the undo history.
 * Each test gets a fresh editor whose saves are collected in saved, with a stroke controller whose
 * clock always reads 0. The helpers build evenly spaced lines and feed them to the controller as a
 * begin, one extend batch and an end, so each draw is one complete gesture. The tests go over
 * drawing and undo, selecting by lasso, tap and rectangle, dragging and transforming a selection,
 * the eraser's modes, tape, text boxes and placing a copied clipping, each with worked
 * coordinates.
 */
package com.garrelia.core.markup

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The markup editor's rules, driven through the stroke and text box controllers as the views drive them. */
class PageEditorTest {
    /**
     * Every page passed to onSave, newest last; saved.last() is what most recently reached
     * storage.
     */
    private val saved = mutableListOf<MarkupPage>()
    private val editor = PageEditor("pdf", 3, { 0.75 }, onSave = { saved += it })
    /**
     * A fixed clock keeps stroke timing out of the results.
     */
    private val strokes = StrokeController(editor, clock = { 0.0 })

    /**
     * Gives n + 1 points from fromX to toX at height y; with the default n of 20, a line from 100
     * to 300 has a point every 10.
     */
    private fun line(fromX: Double, toX: Double, y: Double, n: Int = 20) =
        (0..n).map { InkPoint(fromX + (toX - fromX) * it / n, y) }

    /**
     * begin must accept the pointer; the rest of the points go in one extend batch, and end
     * repeats the last point.
     */
    private fun draw(points: List<InkPoint>, pointer: PointerKind = PointerKind.pen) {
        assertTrue(strokes.begin(editor.currentPage, points.first(), 0.0, pointer, 1.0))
        strokes.extend(points.drop(1), 0.1)
        strokes.end(points.last(), 0.2)
    }

    private fun pen(points: List<InkPoint>, tool: PenType = PenType.ballPen) =
        InkStroke(tool = tool, color = "#000000", width = 2.0, points = points)

    /**
     * Keeps every other tool setting and changes only the tool.
     */
    private fun useTool(tool: Tool) = editor.setTool(editor.tool.copy(tool = tool))

    /**
     * The stroke ids in the page's stroke order.
     */
    private fun ids(page: MarkupPage) = page.rawStrokes.map { JsonReader.getString(it, "id") }

    @Test
    fun aDrawnStrokeIsOneUndoStepAndIsSaved() {
        draw(line(100.0, 300.0, 100.0))
        val page = editor.currentPageState
        assertEquals(1, page.rawStrokes.size)
        assertEquals(1, saved.last().rawStrokes.size)
        // Once the gesture ends the editor no longer holds the page.
        assertFalse(editor.isEditing)

        editor.undo()
        assertTrue(editor.currentPageState.rawStrokes.isEmpty())
        assertTrue(saved.last().rawStrokes.isEmpty())
        editor.redo()
        assertEquals(ids(page), ids(editor.currentPageState))

        // A new change drops what could be redone.
        editor.undo()
        // Inserting after an undo clears what could be redone, so the redo that follows does
        // nothing.
        editor.insertStroke(pen(line(0.0, 50.0, 500.0)))
        editor.redo()
        assertEquals(1, editor.currentPageState.rawStrokes.size)
        // Only page 0 is reported after all of this.
        assertEquals(listOf(0), editor.pageIndices())
    }

    @Test
    fun aRecordingStampsTheMomentADrawnStrokeBegan() {
        // The provider answers 12 first and raises the value by 5 on each call, so a later call
        // would stamp 17.
        var at = 12.0
        editor.audioProvider = { AudioMoment("talk", at).also { at += 5.0 } }
        draw(line(100.0, 300.0, 100.0))
        val moment = AudioMoment.fromJson(editor.currentPageState.rawStrokes.single())
        // The first batch of samples is when the stroke began, not when it was put down.
        assertEquals(AudioMoment("talk", 12.0), moment)
    }

    @Test
    fun lassoTapAndRectangleSelectWhatTheyEnclose() {
        // The inside stroke runs at y 150 from x 100 to 200; the outside one at y 600 from 600 to
        // 700.
        val inside = pen(line(100.0, 200.0, 150.0))
        val outside = pen(line(600.0, 700.0, 600.0))
        editor.insertStroke(inside)
        editor.insertStroke(outside)
        useTool(Tool.lasso)

        // Along y 50 from x 50 to 250, back along y 250, then up to close near the start: a loop
        // around the square from 50 to 250 that holds only the inside stroke.
        val loop = listOf(InkPoint(50.0, 50.0)) + line(50.0, 250.0, 50.0, 5) + line(250.0, 50.0, 250.0, 5) +
            listOf(InkPoint(50.0, 250.0), InkPoint(50.0, 60.0))
        draw(loop)
        assertEquals(Selection(strokes = setOf(inside.id)), editor.selection)

        // A tap picks the mark under it.
        draw(listOf(InkPoint(650.0, 600.0), InkPoint(650.0, 600.0)))
        assertEquals(Selection(strokes = setOf(outside.id)), editor.selection)

        // A rectangular lasso takes the first and last samples as corners.
        editor.setSelection(Selection())
        editor.setTool(editor.tool.copy(lassoRectangular = true))
        // The first sample (560, 560) and the last (760, 640) make a rectangle that holds the
        // outside stroke at y 600.
        draw(line(560.0, 760.0, 560.0, 4) + listOf(InkPoint(760.0, 640.0)))
        assertEquals(Selection(strokes = setOf(outside.id)), editor.selection)

        // Kinds left out of the lasso are not picked.
        editor.setSelection(Selection())
        // Only shapes are included, so the stroke inside the same rectangle is skipped.
        editor.setTool(editor.tool.copy(lassoIncludes = setOf(BadgeLayout.FilterCategory.shapes)))
        draw(line(560.0, 760.0, 560.0, 4) + listOf(InkPoint(760.0, 640.0)))
        assertTrue(editor.selection.isEmpty)
    }

    @Test
    fun selectingAGroupedMarkTakesItsWholeGroup() {
        // a and b share the group "G"; c has none.
        val a = pen(line(100.0, 200.0, 100.0)).copy(group = "G")
        val b = pen(line(100.0, 200.0, 400.0)).copy(group = "G")
        val c = pen(line(100.0, 200.0, 700.0))
        listOf(a, b, c).forEach(editor::insertStroke)
        // (150, 100) lies on a within the tolerance of 4, and the hit widens to the whole group.
        val hit = BadgeLayout.hitTest(editor.currentPageState, InkVector(150.0, 100.0), BadgeLayout.FilterCategory.entries.toSet(), 4.0)
        assertEquals(setOf(a.id, b.id), hit?.strokes)
        // y 250 is far from every stroke, so nothing is hit.
        assertNull(BadgeLayout.hitTest(editor.currentPageState, InkVector(150.0, 250.0), BadgeLayout.FilterCategory.entries.toSet(), 4.0))
    }

    @Test
    fun draggingTheSelectionMovesItAsOneUndoStep() {
        val mark = pen(line(100.0, 300.0, 200.0))
        editor.insertStroke(mark)
        useTool(Tool.lasso)
        editor.setSelection(Selection(strokes = setOf(mark.id)))

        // A mouse press on the selected stroke with the lasso tool starts a drag instead of a new
        // loop.
        assertTrue(strokes.begin(0, InkPoint(200.0, 200.0), 0.0, PointerKind.mouse, 1.0))
        assertTrue(editor.isEditing)
        // Another pointer is turned away while the drag holds the page.
        assertFalse(strokes.acceptsInput(PointerKind.pen))
        // The drag goes from (200, 200) to (250, 230), a move of 50 across and 30 down.
        strokes.extend(listOf(InkPoint(230.0, 215.0), InkPoint(250.0, 230.0)), 0.1)
        strokes.end(InkPoint(250.0, 230.0), 0.2)

        val moved = InkStroke.fromJson(editor.currentPageState.rawStrokes.single())
        assertEquals(mark.points.map { it.x + 50 to it.y + 30 }, moved.points.map { it.x to it.y })
        assertFalse(editor.isEditing)
        // The first undo only puts the stroke back in place; the second removes the insertion.
        editor.undo()
        assertEquals(mark.points, InkStroke.fromJson(editor.currentPageState.rawStrokes.single()).points)
        // Undo goes back past the whole drag in one step.
        editor.undo()
        assertTrue(editor.currentPageState.rawStrokes.isEmpty())
    }

    @Test
    fun turningAndScalingASelectionTurnsBoxesAboutThePivotAndScalesStrokeWidths() {
        // At aspect 1.0 box fractions are of 1000 on both axes, so the box is 200 by 100 with its
        // centre at (300, 150).
        val page = BadgeLayout.rebuild(
            MarkupPage.empty("pdf", 0, 1.0),
            strokes = listOf(pen(line(100.0, 200.0, 100.0, 2)).copy(id = "S").toJson()),
            boxes = listOf(TextBox(id = "B", x = 0.2, y = 0.1, width = 0.2, height = 0.1).toJson()),
        )
        val turned = MarkupOps.transform(
            page, Selection(strokes = setOf("S"), boxes = setOf("B")),
            factor = 2.0, angle = Math.PI / 2, pivot = InkVector(100.0, 100.0),
        )
        val stroke = InkStroke.fromJson(turned.rawStrokes.single())
        // (200, 100) is 100 right of the pivot: doubled and turned a quarter, it lies 200 below it.
        assertEquals(100.0, stroke.points.last().x, 1e-6)
        assertEquals(300.0, stroke.points.last().y, 1e-6)
        // The stroke width doubles with the factor, from 2 to 4.
        assertEquals(4.0, stroke.width, 1e-9)
        val box = TextBox.fromJson(turned.rawBoxes.single())
        // The box centre (300, 150) goes to (100 − 100, 100 + 400); the frame doubles.
        assertEquals(0.4, box.width, 1e-9)
        assertEquals(0.2, box.height, 1e-9)
        // The new centre (0, 500) is 0.0 and 0.5 as fractions; half the doubled width and height,
        // 0.2 and 0.1, give the top-left corner.
        assertEquals(0.0 - 0.2, box.x, 1e-9)
        assertEquals(0.5 - 0.1, box.y, 1e-9)
        // The box keeps the quarter turn as its own rotation.
        assertEquals(Math.PI / 2, box.rotation, 1e-4)
        // Marks outside the selection are left alone.
        assertEquals(page.rawBoxes, MarkupOps.transform(page, Selection(strokes = setOf("S")), delta = InkVector(5.0, 5.0)).rawBoxes)
    }

    @Test
    fun lockedMarksAreNotDragged() {
        val mark = pen(line(100.0, 300.0, 200.0))
        editor.insertStroke(mark)
        // Marks the stroke locked by adding "locked": true to its JSON.
        editor.updateCurrentPage { page ->
            BadgeLayout.rebuild(page, strokes = page.rawStrokes.map { JsonObject(it + ("locked" to JsonPrimitive(true))) })
        }
        useTool(Tool.lasso)
        editor.setSelection(Selection(strokes = setOf(mark.id)))
        strokes.begin(0, InkPoint(200.0, 200.0), 0.0, PointerKind.mouse, 1.0)
        // Pressing on the locked, selected stroke starts no drag.
        assertFalse(editor.isEditing)
    }

    @Test
    fun theEraserCutsStrokesOrTakesThemWhole() {
        val mark = pen(line(100.0, 300.0, 200.0))
        editor.insertStroke(mark)
        useTool(Tool.eraser)
        // Five points down x 200 from y 150 to 250, crossing the stroke at y 200.
        draw(line(200.0, 200.0, 150.0, 4).mapIndexed { i, p -> p.copy(y = 150.0 + i * 25.0) })
        val pieces = MarkupOps.strokesOf(editor.currentPageState)
        // The cut leaves two pieces, and the first keeps the original id.
        assertEquals(2, pieces.size)
        assertEquals(mark.id, pieces.first().id)
        // No piece keeps a point within 5 of the cut.
        assertTrue(pieces.all { s -> s.points.none { it.x in 195.0..205.0 } })
        editor.undo()
        assertEquals(listOf(mark.id), ids(editor.currentPageState))

        // In stroke mode a touched stroke goes whole.
        editor.setTool(editor.tool.copy(eraserMode = StrokeMode.stroke))
        draw(line(200.0, 200.0, 150.0, 4).mapIndexed { i, p -> p.copy(y = 150.0 + i * 25.0) })
        assertTrue(editor.currentPageState.rawStrokes.isEmpty())

        // Highlighter strokes stay when the eraser leaves them out.
        editor.undo()
        // The highlighter stroke runs at y 260.
        editor.insertStroke(pen(line(100.0, 300.0, 260.0), PenType.highlighter))
        editor.setTool(editor.tool.copy(eraserKinds = setOf(BrushType.pen)))
        // Nine points from y 150 to 270 cross both strokes, but only pens may be erased.
        draw(line(200.0, 200.0, 150.0, 8).mapIndexed { i, p -> p.copy(y = 150.0 + i * 15.0) })
        // The pen stroke went and the highlighter stayed.
        assertEquals(listOf(PenType.highlighter), MarkupOps.strokesOf(editor.currentPageState).map { it.tool })
    }

    @Test
    fun erasingOnAPageBehindTheFrontOneChangesThatPageOnly() {
        editor.goToPage(1)
        editor.insertStroke(pen(line(100.0, 300.0, 200.0)))
        editor.goToPage(0)
        val front = pen(line(100.0, 300.0, 600.0))
        editor.insertStroke(front)
        editor.setTool(editor.tool.copy(tool = Tool.eraser, eraserMode = StrokeMode.stroke))
        // A snapshot of page 1 is handed to both erase calls, so the erase targets that page and
        // not the one shown.
        val start = editor.page(1)
        // The path crosses page 1's stroke at y 200 and never comes near the front stroke at y
        // 600.
        editor.beginErase(listOf(InkVector(200.0, 150.0), InkVector(200.0, 250.0)), start)
        editor.endErase(start)
        assertTrue(editor.page(1).rawStrokes.isEmpty())
        assertEquals(listOf(front.id), ids(editor.page(0)))
    }

    @Test
    fun scribblingOverAStrokeErasesIt() {
        editor.insertStroke(pen(line(100.0, 300.0, 200.0)))
        // Back and forth across the stroke, drifting down a little each time.
        val zigzag = (0..15).map { InkPoint(if (it % 2 == 0) 100.0 else 300.0, 185.0 + it * 2.0) }
        // Sixteen points swinging between x 100 and 300 while drifting from y 185 to 215 count as
        // a scribble; a straight line does not.
        assertTrue(MarkupOps.isScribble(zigzag.map { InkVector(it.x, it.y) }))
        assertFalse(MarkupOps.isScribble(line(100.0, 300.0, 200.0).map { InkVector(it.x, it.y) }))
        draw(zigzag)
        // The scribble removes the stroke it covers and leaves no ink of its own.
        assertTrue(editor.currentPageState.rawStrokes.isEmpty())
    }

    @Test
    fun tappingTapeRevealsWhatItCoversAndTappingAgainCoversIt() {
        // A width of 20 around y 200 makes both 195 and 205 hits.
        val tape = pen(line(100.0, 300.0, 200.0), PenType.tape).copy(width = 20.0)
        editor.insertStroke(tape)
        assertTrue(editor.toggleTapeAt(InkVector(200.0, 205.0)))
        assertEquals(true, InkStroke.fromJson(editor.currentPageState.rawStrokes.single()).revealed)
        assertTrue(editor.toggleTapeAt(InkVector(200.0, 195.0)))
        // The second tap removes the flag instead of setting it false.
        assertNull(InkStroke.fromJson(editor.currentPageState.rawStrokes.single()).revealed)
        // A miss returns false and changes nothing.
        assertFalse(editor.toggleTapeAt(InkVector(200.0, 400.0)))
    }

    /**
     * Fixed sizes keep layout predictable: a line is 10 per character times the size, and a block
     * is 20 times the size whatever its text.
     */
    private class Measurer : ShapeLayout.BoxTextMeasurer {
        override fun measureLine(box: TextBox, size: Double): Double = box.text.length * 10.0 * size
        override fun measureBlock(box: TextBox, size: Double, maxRuns: Double): Double = 20.0 * size
    }

    @Test
    fun aTappedTextBoxLeftBlankLeavesNoTraceAndATypedOneIsOneStep() {
        val boxes = TextBoxController(editor, Measurer())
        useTool(Tool.text)

        // A tap with the text tool opens a new box there and selects it.
        boxes.onTap(InkVector(200.0, 300.0))
        val id = editor.getSelectedId()!!
        assertEquals(id, JsonReader.getString(editor.currentPageState.rawBoxes.single(), "id"))
        // A box still being placed is not saved.
        assertTrue(saved.last().rawBoxes.isEmpty())
        // Finishing a blank box removes it and clears the selection, and the write position stays
        // 0: no undo step was made.
        boxes.finishEditing()
        assertTrue(editor.currentPageState.rawBoxes.isEmpty())
        assertNull(editor.getSelectedId())
        assertEquals(0, editor.writePosition)

        boxes.onTap(InkVector(200.0, 300.0))
        // The typed text ends in a newline.
        boxes.session!!.insertText(0, 0, "Hello\n", true)
        // Selects "Hello", characters 0 to 5.
        boxes.session!!.setSelection(0, 5)
        // A format from the toolbar goes to the open box.
        assertTrue(applyFormatting(editor, MarkupFormat.bold))
        boxes.finishEditing()
        val box = TextBox.fromJson(editor.currentPageState.rawBoxes.single())
        // The trailing newline is not kept in the box text.
        assertEquals("Hello", box.text)
        assertTrue(box.bold)
        assertEquals(listOf("Hello"), saved.last().rawBoxes.map { JsonReader.getString(it, "text") })
        // With no box open, formatting reports false.
        assertFalse(applyFormatting(editor, MarkupFormat.bold))

        // The whole typed box is one step.
        assertEquals(1, editor.writePosition)
        editor.undo()
        assertTrue(editor.currentPageState.rawBoxes.isEmpty())
    }

    @Test
    fun theMovesOfOneHandleDragUndoTogether() {
        val boxes = TextBoxController(editor, Measurer())
        // At x 0.1 and width 0.2 on a page 1000 wide, the right edge is at 300.
        val box = TextBox(id = "B", x = 0.1, y = 0.1, width = 0.2, height = 0.05, text = "note")
        editor.updateCurrentPage { BadgeLayout.rebuild(it, boxes = listOf(box.toJson())) }
        boxes.dragHandle("B", TextBoxController.Side.right, InkVector(400.0, 100.0), editor.currentPageState)
        boxes.dragHandle("B", TextBoxController.Side.right, InkVector(500.0, 100.0), editor.currentPageState)
        // The second drag moves the right edge to 500, so the width is (500 − 100) / 1000.
        assertEquals(0.4, editor.findTextBox("B")!!.width, 1e-9)
        editor.undo()
        // One undo goes back past both handle moves.
        assertEquals(0.2, editor.findTextBox("B")!!.width, 1e-9)
        editor.undo()
        // The next undo removes the box added by updateCurrentPage, so that update was its own
        // step.
        assertNull(editor.findTextBox("B"))
    }

    @Test
    fun duplicateAndDeleteActOnTheSelection() {
        val mark = pen(line(100.0, 200.0, 100.0))
        editor.insertStroke(mark)
        editor.setSelection(Selection(strokes = setOf(mark.id)))
        // The copy becomes the selection and is moved 20 to the right.
        editor.duplicateSelection()
        val copy = editor.selection.strokes.single()
        assertNotEquals(mark.id, copy)
        assertEquals(mark.points.first().x + 20, MarkupOps.strokesOf(editor.currentPageState).single { it.id == copy }.points.first().x)
        // Only the selected copy goes; the original stays.
        editor.deleteSelection()
        assertEquals(listOf(mark.id), ids(editor.currentPageState))
        assertTrue(editor.selection.isEmpty)
    }

    @Test
    fun aPlacedClippingGetsNewIdsAndKeepsItsSizeOnAPageOfAnotherShape() {
        val source = MarkupPage.empty("pdf", 0, 0.5)
        val box = TextBox(id = "B", x = 0.1, y = 0.1, width = 0.2, height = 0.05, text = "note", group = "G")
        val stroke = pen(line(100.0, 200.0, 300.0)).copy(group = "G")
        val page = BadgeLayout.rebuild(source, strokes = listOf(stroke.toJson()), boxes = listOf(box.toJson()))
        val clipping = BadgeLayout.capture(page, Selection(strokes = setOf(stroke.id), boxes = setOf("B")))
        // At aspect 0.5 the source page is 2000 high.
        assertEquals(2000.0, clipping.pageHeight)

        val target = MarkupPage.empty("pdf", 1, 1.0)
        // The clipping is placed 50 across and 100 down on a page 1000 high.
        val (placed, selection) = BadgeLayout.place(target, clipping, InkVector(50.0, 100.0))
        val copy = TextBox.fromJson(placed.rawBoxes.single())
        val copyStroke = InkStroke.fromJson(placed.rawStrokes.single())
        assertEquals(Selection(strokes = setOf(copyStroke.id), boxes = setOf(copy.id)), selection)
        assertNotEquals("B", copy.id)
        assertNotEquals(stroke.id, copyStroke.id)
        // Both copies share a new group, not the one they were taken from.
        assertEquals(copy.group, copyStroke.group)
        assertNotEquals("G", copy.group)
        // 0.1 of a 2000-high page plus 100 is 300 of a 1000-high one; 0.05 × 2000 stays 100 high.
        assertEquals(0.15, copy.x, 1e-9)
        assertEquals(0.3, copy.y, 1e-9)
        assertEquals(0.1, copy.height, 1e-9)
        // The stroke moves by the same 50 across.
        assertEquals(stroke.points.map { it.x + 50 }, copyStroke.points.map { it.x })
    }
}
