package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.roundHalfUp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Freehand ink authoring: ink-tool gestures, shape/line assists,
 * erasing, lasso selection and element transforms.
 */
class StrokeController(
    private val host: PageEditor,
    private val clock: () -> Double = { System.nanoTime() / 1_000_000_000.0 },
) {
    // Gesture states; the Moving, Scaling, Rotating, Reshaping and Erasing cases carry the page
    // captured when the gesture began, so every move rebuilds the result from that page and a
    // measurement taken from the start, not from the previous frame.
    sealed interface ToolMode {
        data object Idle : ToolMode
        data object Stroking : ToolMode
        data class Erasing(val start: MarkupPage) : ToolMode
        data object Lassoing : ToolMode
        data class Shaping(val from: InkVector) : ToolMode
        data object Laser : ToolMode
        data class Moving(val from: InkVector, val base: MarkupPage) : ToolMode
        data class Scaling(val centre: InkVector, val from: Double, val base: MarkupPage) : ToolMode
        data class Rotating(val centre: InkVector, val from: Double, val base: MarkupPage) : ToolMode
        data class Reshaping(val shape: String, val handle: Int, val base: MarkupPage) : ToolMode
        data object ShapeHold : ToolMode
    }

    // Selection box with its two knobs: findHandles puts the scale knob at the bottom-right corner
    // and the rotate knob 26*scale above the top centre.
    data class Handles(val rect: InkRect, val scale: InkVector, val rotate: InkVector)
    data class LaserSegment(val from: InkVector, val to: InkVector, val alpha: Double)

    var mode: ToolMode = ToolMode.Idle; private set
    var stroke: InkStroke? = null; private set
    var shape: PageShape? = null; private set
    private var shapeName: String? = null
    // points and timestamps are paired only for laser samples, which trimSamples removes together
    // from the front; erasing and lassoing add to points alone, so laserSegments reads up to the
    // shorter list.
    val points = mutableListOf<InkVector>(); private val timestamps = mutableListOf<Double>()
    var anchor: InkVector? = null; private set
    var overlay: PageShape? = null; private set
    var line: MarkupRuler? = null
    private var scale = 1.0
    private var startTime = 0.0
    private var lastPoint = InkVector.zero()
    // Time of the first stamped point in the current gesture; begin clears it, so the first stamp
    // gets t = 0 and later ones are offsets from it.
    private var cachedStart: Double? = null
    // Time at which the caller should call onHoldTick; null means no hold is armed.
    var deadline: Double? = null; private set
    private var holdDuration = 0.5
    private var pendingAction: (() -> Unit)? = null
    // Id, page index and path of the last pen stroke that looked like an enclosing ellipse or
    // polygon; a later stylus press near it on the same page can turn it into a lasso selection.
    private var pendingShape: Triple<String?, Int, List<InkVector>>? = null
    private var selectionListener: (InkVector) -> Unit = {}

    val settings: MarkupToolbox get() = host.tool

    fun setSelectionListener(listener: (InkVector) -> Unit) {
        selectionListener = listener
    }

    // Nothing is accepted while the host is editing; pen and mouse always draw, while fingers draw
    // only if finger drawing is on or the text tool is active.
    fun acceptsInput(p: PointerKind): Boolean {
        if (host.isEditing) return false
        return when (p) {
            PointerKind.pen, PointerKind.mouse -> true
            PointerKind.finger -> settings.fingerDraws || settings.tool == Tool.text
        }
    }

    fun isInkTool(t: Tool): Boolean =
        t in setOf(Tool.pen, Tool.pencil, Tool.highlighter, Tool.tape, Tool.eraser, Tool.lasso, Tool.shape, Tool.laser)

    // Resets the per-gesture state, then gives selection handles priority over the tool before
    // starting the tool's mode; returns false only for tools this controller does not handle.
    fun begin(pageIndex: Int, point: InkPoint, time: Double, pointerType: PointerKind, newScale: Double): Boolean {
        scale = newScale
        if (pageIndex != host.currentPage) host.goToPage(pageIndex)
        val p = InkVector(point.x, point.y)
        lastPoint = p; startTime = time
        points.clear(); points.add(p)
        timestamps.clear(); timestamps.add(clock())
        cachedStart = null; pendingAction = null
        if (beginTransform(p)) return true
        when (settings.tool) {
            Tool.pen, Tool.pencil, Tool.highlighter, Tool.tape -> {
                val pending = pendingShape
                // A pen-like press turns into a hold-to-lasso only on the candidate's page, with
                // circle-to-lasso on, from a non-finger pointer, and close to the candidate
                // stroke; holding 0.45 s then runs applyPendingShape.
                if (pending != null && pending.second == pageIndex && settings.circleToLasso &&
                    pointerType != PointerKind.finger && isNearStroke(p, pending.first)
                ) {
                    mode = ToolMode.ShapeHold
                    armHold(time, 0.45) { applyPendingShape() }
                    return true
                }
                // With no stroke template the gesture is still consumed (true) but nothing is
                // drawn.
                val s = settings.strokeTemplate() ?: return true
                stroke = s.copy(points = listOf(stampPoint(point, time)))
                mode = ToolMode.Stroking; shape = null
                // Draw-and-hold arms a 0.5 s timer that may replace the stroke with a detected
                // shape; tape is left out.
                if (settings.drawAndHold && settings.tool != Tool.tape) {
                    armHold(time, 0.5) { snapToShape() }
                }
            }
            Tool.eraser -> {
                // The page at the start of erasing is kept for endErase in end or cancel.
                mode = ToolMode.Erasing(host.currentPageState); anchor = p
                host.beginErase(points.toList(), host.currentPageState)
            }
            Tool.lasso -> { host.setSelection(Selection()); mode = ToolMode.Lassoing }
            Tool.shape -> {
                mode = ToolMode.Shaping(p)
                if (settings.shapePreset == ShapePreset.auto) {
                    stroke = InkStroke(
                        tool = PenType.ballPen,
                        color = settings.shape.selectedColor,
                        width = settings.shape.selectedWidth,
                        points = listOf(stampPoint(point, time)),
                        sharpness = 0.0,
                    )
                }
            }
            Tool.laser -> mode = ToolMode.Laser
            else -> return false
        }
        return true
    }

    private fun stampPoint(p: InkPoint, time: Double): InkPoint {
        // Lazily fixes the gesture's start time; e.g. first sample at 10.0 and a later one at
        // 10.25 give t = 0 and t = 0.25.
        val start = cachedStart ?: time.also { cachedStart = it }
        return p.copy(t = time - start)
    }

    // Uses the per-sample time when one exists at that index, otherwise the batch time.
    private fun sampleTimeOr(list: List<Double>?, time: Double, index: Int): Double =
        list?.getOrNull(index) ?: time

    private fun appendStamps(w: InkStroke, list: List<InkPoint>, time: Double, sampleTimes: List<Double>?): InkStroke {
        val stamps = list.mapIndexed { i, u -> stampPoint(u, sampleTimeOr(sampleTimes, time, i)) }
        return w.copy(points = w.points + stamps)
    }

    fun extend(list: List<InkPoint>, time: Double, sampleTimes: List<Double>? = null) {
        val u = list.lastOrNull() ?: return
        val p = InkVector(u.x, u.y)
        // Only a move of more than 1.2*scale counts as motion: it restarts the stillness clock
        // used by onHoldTick and pushes the hold deadline back, unless a shape is already snapped.
        if (p.distanceTo(lastPoint) > 1.2 * scale) { startTime = time; lastPoint = p; if (shape == null) refreshHold(time) }
        when (val m = mode) {
            ToolMode.Stroking -> {
                // Once snapToShape has produced a shape, further samples are ignored so the
                // snapped shape is what end inserts.
                if (shape != null) return
                stroke = stroke?.let { appendStamps(it, list, time, sampleTimes) }
                // Ruler snapping runs on the whole stroke after each batch, so all points stay on
                // the ruler edge.
                reshapeStroke()
                stroke?.let(host::notifyElementAdded)
            }
            is ToolMode.Erasing -> {
                // The previous last point is prepended so the erased segment joins this batch to
                // the last one without a gap.
                val seg = listOf(points.last()) + list.map { InkVector(it.x, it.y) }
                points.addAll(seg.drop(1)); anchor = p
                host.beginErase(seg, host.currentPageState)
            }
            ToolMode.Lassoing -> { points.addAll(list.map { InkVector(it.x, it.y) }); host.markChanged() }
            is ToolMode.Moving -> { val selection = host.selection; host.replacePage(m.base) { movePage(selection, p, m, it) } }
            is ToolMode.Scaling -> {
                // Ratio of the current to the initial distance from the centre, both floored at 4
                // to avoid dividing by zero; e.g. 100 to 150 gives f = 1.5.
                val f = max(p.distanceTo(m.centre), 4.0) / max(m.from, 4.0)
                val selection = host.selection; host.replacePage(m.base) { scalePage(selection, f, m, it) }
            }
            is ToolMode.Reshaping -> host.replacePage(m.base) { reshapePage(m, p, it) }
            is ToolMode.Rotating -> {
                val raw = (p - m.centre).angle() - m.from
                // Snap to a right angle when within 3 degrees of it.
                val snap = (raw / (PI / 2)).roundHalfUp() * (PI / 2)
                // E.g. raw = 1.55 rad: snap = round(0.987) * π/2 = 1.5708, the gap 0.021 is inside
                // the tolerance, so a = π/2.
                val a = if (abs(raw - snap) < 0.05235987755982988) snap else raw
                val selection = host.selection; host.replacePage(m.base) { rotatePage(selection, a, m, it) }
            }
            ToolMode.Laser -> {
                val t = clock()
                // Every sample of a batch gets the same clock time, which trimSamples and
                // laserSegments later age.
                for (point in list) { points.add(InkVector(point.x, point.y)); timestamps.add(t) }
                host.markChanged()
            }
            is ToolMode.Shaping -> {
                // Auto preset collects a freehand stroke for detection at end; other presets
                // redraw a preview overlay from the start point to p.
                if (settings.shapePreset == ShapePreset.auto) stroke = stroke?.let { appendStamps(it, list, time, sampleTimes) }
                else overlay = PageShape.createShape(settings.shapePreset, m.from, p, currentShapeStyle())
                host.markChanged()
            }
            // Moving more than 6*scale from the press point drops the hold-to-lasso and idles, so
            // end does nothing.
            ToolMode.ShapeHold -> if (p.distanceTo(points[0]) > 6 * scale) { deadline = null; mode = ToolMode.Idle }
            ToolMode.Idle -> {}
        }
    }

    fun end(u: InkPoint, time: Double) {
        deadline = null
        val p = InkVector(u.x, u.y)
        val first = points.firstOrNull()
        // A tap is at most 3 samples that end within 4*scale of where they began.
        val tap = points.size <= 3 && (first == null || first.distanceTo(p) < 4 * scale)
        val wasLaser = mode == ToolMode.Laser
        val savedId = stroke?.id
        // The finally block resets state even when a branch returns early.
        try {
            when (val m = mode) {
                ToolMode.Stroking -> {
                    var s = stroke ?: return
                    // A tap with tape toggles tape under the point; if nothing was toggled the
                    // stroke continues normally.
                    if (s.tool == PenType.tape && tap && host.toggleTapeAt(p)) return
                    shape?.let { drawn ->
                        host.insertShape(drawn); host.setStatusMessage(shapeName ?: Localizer.localize("Shape")); return
                    }
                    s = settings.finishStroke(s)
                    if (host.tryApplyHighlight(s)) return
                    val pts = s.pathPoints
                    // Pen scribbles can erase what they cross instead of being inserted, when the
                    // setting is on and erasing produced a changed page.
                    if (s.brushType == BrushType.pen && settings.scribbleToErase && MarkupOps.isScribble(pts)) {
                        MarkupOps.eraseScribble(host.currentPageState, pts)?.let { split ->
                            host.updateCurrentPage { split }
                            host.setStatusMessage(Localizer.localize("Erased")); return
                        }
                    }
                    host.insertStroke(s)
                    // Any older candidate is cleared before this stroke may become the new one.
                    pendingShape = null
                    val det = if (s.brushType == BrushType.pen) ShapeDetector.detect(pts) else null
                    // Only ellipses and polygons that enclose at least one element qualify for
                    // circle-to-lasso.
                    if (det != null && (det.kind == ShapeKind.ellipse || det.kind == ShapeKind.polygon) &&
                        !MarkupOps.selectInLasso(host.currentPageState, pts).isEmpty
                    ) pendingShape = Triple(s.id, host.currentPage, pts)
                }
                is ToolMode.Erasing -> {
                    host.endErase(m.start)
                    if (settings.eraserAutoDeselect) host.resetTool()
                }
                ToolMode.Lassoing -> {
                    val selection = if (tap) {
                        // A tap selects the element hit within 6*scale, or clears the selection.
                        BadgeLayout.hitTest(host.currentPageState, p, settings.lassoIncludes, 6 * scale) ?: Selection()
                    } else {
                        // Rectangular lasso treats the first and last points as opposite corners.
                        val region = if (settings.lassoRectangular && points.size > 1)
                            rectangleCorners(points.first(), points.last()) else points.toList()
                        MarkupOps.selectInLasso(host.currentPageState, region, settings.lassoIncludes)
                    }
                    host.setSelection(selection)
                }
                is ToolMode.Moving -> {
                    host.commitSnapshot()
                    if (tap && settings.tool == Tool.text && m is ToolMode.Moving) {
                        selectionListener(p)
                    }
                }
                is ToolMode.Scaling, is ToolMode.Rotating, is ToolMode.Reshaping -> host.commitSnapshot()
                is ToolMode.Shaping -> {
                    if (settings.shapePreset != ShapePreset.auto) {
                        val made = PageShape.createShape(settings.shapePreset, m.from, p, currentShapeStyle())
                        // Shapes shorter than 6 units, not scaled by zoom, are dropped as
                        // accidental taps.
                        if (made != null && m.from.distanceTo(p) > 6.0) host.insertShape(made)
                    } else {
                        stroke?.let { base ->
                            val det = ShapeDetector.detect(base.pathPoints)
                            if (det != null) {
                                var drawn = currentShapeStyle().copy(kind = det.kind, points = det.points)
                                if (det.kind == ShapeKind.polygon && settings.shapeRounded && det.name == "rectangle") drawn = drawn.copy(corner = 6.0)
                                // Open shapes such as lines get no fill.
                                if (!drawn.isClosed) drawn = drawn.copy(fill = null)
                                host.insertShape(drawn); host.setStatusMessage(ShapeDetector.displayName(det.name))
                            } else host.insertStroke(settings.finishStroke(base))
                        }
                    }
                }
                ToolMode.Laser, ToolMode.ShapeHold, ToolMode.Idle -> {}
            }
        } finally {
            savedId?.let(host::commitText)
            mode = ToolMode.Idle; stroke = null; shape = null; overlay = null; anchor = null
            // Laser samples survive the end so the trail can fade through trimSamples.
            if (!wasLaser) { points.clear(); timestamps.clear() }
            host.markChanged()
        }
    }

    // Aborts the gesture: erasing is closed with its start page and transforms commit their
    // snapshot, but no stroke or shape is inserted.
    fun cancel() {
        deadline = null
        when (val m = mode) {
            is ToolMode.Erasing -> host.endErase(m.start)
            is ToolMode.Moving, is ToolMode.Scaling, is ToolMode.Rotating, is ToolMode.Reshaping -> host.commitSnapshot()
            else -> {}
        }
        stroke?.id?.let { host.onTextCommit(it, null, host.currentPage) }
        mode = ToolMode.Idle; stroke = null; shape = null; overlay = null; points.clear(); timestamps.clear()
        host.markChanged()
    }

    // Deadline is time + hold; refreshHold reuses the stored duration.
    private fun armHold(time: Double, hold: Double, action: () -> Unit) {
        pendingAction = action; holdDuration = hold; deadline = time + hold
    }

    private fun refreshHold(time: Double) {
        // Only stroking with an armed action extends the deadline.
        if (pendingAction != null && mode == ToolMode.Stroking) deadline = time + holdDuration
    }

    fun onHoldTick(time: Double) {
        deadline = null
        // Fires only after the pointer stayed still for 90% of the hold; e.g. hold 0.5, last move
        // at 2.0, tick at 2.44 gives 0.44 < 0.45, so nothing happens.
        if (time - startTime < holdDuration * 0.9) return
        pendingAction?.invoke()
    }

    // If the stroke starts within 26*scale of a ruler edge, every point is projected onto that
    // edge's line.
    private fun reshapeStroke() {
        val l = line ?: return
        val s = stroke ?: return
        val start = s.points.firstOrNull() ?: return
        val edge = l.nearestEdgeWithin(InkVector(start.x, start.y), 26 * scale) ?: return
        val origin = edge.first
        val axis = (edge.second - origin).normalized()
        val projected = s.points.map { u ->
            val proj = origin + axis * (InkVector(u.x, u.y) - origin).dot(axis)
            u.copy(x = proj.x, y = proj.y)
        }
        stroke = s.copy(points = projected)
    }

    private fun isNearStroke(p: InkVector, id: String?): Boolean {
        val s = MarkupOps.strokesOf(host.currentPageState).firstOrNull { it.id == id } ?: return false
        // A stroke needs at least two path points to form a segment.
        val seg = s.pathPoints.zipWithNext().takeIf { it.isNotEmpty() } ?: return false
        // The tolerance is the stroke width, but never less than 8*scale.
        return seg.any { (a, b) -> p.distanceToSegment(a, b) <= max(s.width, 8 * scale) }
    }

    // Removes the candidate stroke, switches to lasso while remembering the previous tool, and
    // selects what its path encloses.
    private fun applyPendingShape() {
        val (id, _, pts) = pendingShape ?: return
        host.updateCurrentPage { without(id, it) }
        pendingShape = null
        host.setTool(host.tool.copy(tool = Tool.lasso, previousTool = host.tool.tool))
        host.setSelection(MarkupOps.selectInLasso(host.currentPageState, pts, settings.lassoIncludes))
        mode = ToolMode.Idle
    }

    private fun snapToShape() {
        if (mode != ToolMode.Stroking) return
        val s = stroke ?: return
        // Four points or fewer are too few to snap.
        if (s.points.size <= 4) return
        val det = ShapeDetector.detect(s.pathPoints) ?: return
        if (det.kind == ShapeKind.curve) return
        // Shapes use an opaque version of the ink colour; highlighters keep their translucent
        // colour.
        var drawn = PageShape(kind = det.kind, points = det.points, color = host.opaque(s.color), width = s.width)
        if (s.tool == PenType.highlighter) {
            drawn = drawn.copy(color = s.color)
            // A highlighter line stays a stroke, resampled between the detected endpoints, instead
            // of becoming a shape.
            if (det.kind == ShapeKind.line) {
                val pathPts = listOf(
                    s.points.first().copy(x = det.points[0].x, y = det.points[0].y),
                    s.points.last().copy(x = det.points[1].x, y = det.points[1].y),
                )
                stroke = s.copy(points = Renderer.resample(pathPts)); return
            }
        }
        shape = drawn; shapeName = ShapeDetector.displayName(det.name)
        host.markChanged()
    }

    // Order of checks: a locked selection blocks all transforms, then reshape knobs (within
    // 0.8*grab), the scale knob, the rotate knob, and finally the box interior shrunk by 8*scale
    // for moving.
    private fun beginTransform(p: InkVector): Boolean {
        val h = findHandles() ?: return false
        if (host.selectionHasLocked()) return false
        val grab = 22 * scale
        findTextShape()?.let { s ->
            val knobs = MarkupOps.handlesOf(s)
            // Picks the knob closest to the press point.
            val idx = knobs.withIndex().minByOrNull { it.value.distanceTo(p) }
            if (idx != null && idx.value.distanceTo(p) <= grab * 0.8) {
                mode = ToolMode.Reshaping(s.id, idx.index, host.currentPageState)
                host.captureSnapshot(); return true
            }
        }
        val centre = h.rect.center
        if (p.distanceTo(h.scale) <= grab) {
            mode = ToolMode.Scaling(centre, p.distanceTo(centre), host.currentPageState)
            host.captureSnapshot(); return true
        }
        if (p.distanceTo(h.rotate) <= grab) {
            mode = ToolMode.Rotating(centre, (p - centre).angle(), host.currentPageState)
            host.captureSnapshot(); return true
        }
        if (h.rect.inflate(-8 * scale).containsPoint(p)) {
            mode = ToolMode.Moving(p, host.currentPageState)
            host.captureSnapshot(); return true
        }
        return false
    }

    fun findHandles(): Handles? {
        if (host.selection.isEmpty) return null
        // Selection bounds inflated by -6*scale; an empty result shows no handles.
        val rect = BadgeLayout.bounds(host.selection, host.currentPageState).inflate(-6 * scale)
        if (rect.isEmpty) return null
        return Handles(rect, InkVector(rect.maxX, rect.maxY), InkVector(rect.center.x, rect.minY - 26 * scale))
    }

    fun findTextShape(): PageShape? {
        val selection = host.selection
        // Reshaping applies only when exactly one element is selected and it is an unlocked shape.
        if (selection.count != 1) return null
        val target = selection.shapes.firstOrNull() ?: return null
        return MarkupOps.shapesOf(host.currentPageState).firstOrNull { it.id == target && it.locked != true }
    }

    fun currentShapeStyle(): PageShape {
        val base = settings.shapeTemplate()
        // Rounded rectangles get a corner radius of 6.
        return if (settings.shapeRounded && settings.shapePreset == ShapePreset.rectangle) base.copy(corner = 6.0) else base
    }

    // Drops samples older than 1.0 s with the trail on, else 0.05 s, keeping the newest while the
    // laser is live; returns whether anything still needs drawing.
    fun trimSamples(): Boolean {
        val now = clock(); val live = mode == ToolMode.Laser
        while (timestamps.isNotEmpty() && now - timestamps.first() >
            (if (settings.laserTrail) 1.0 else 0.05) && timestamps.size > (if (live) 1 else 0)) {
            timestamps.removeAt(0); points.removeAt(0)
        }
        return timestamps.isNotEmpty() || live
    }

    val laserSegments: List<LaserSegment>
        get() {
            if (!settings.laserTrail || points.size < 2) return emptyList()
            val t = clock()
            return (1 until min(points.size, timestamps.size)).map { i ->
                LaserSegment(points[i - 1], points[i], max(0.0, 1 - (t - timestamps[i])))
            }
        }

    val laserTip: InkVector? get() = if (mode == ToolMode.Laser) points.lastOrNull() else null

    // Inserts the ruler's current edge as a line shape with no fill; skipped while editing.
    fun commitLine() {
        val l = line ?: return
        if (host.isEditing) return
        val (start, end) = l.handleEdges()
        host.insertShape(settings.shapeTemplate().copy(kind = ShapeKind.line, points = listOf(start, end), fill = null))
        host.setStatusMessage(Localizer.localize("Line"))
    }

    // Corners in drawing order: a (0,0), b (10,5) gives (0,0), (10,0), (10,5), (0,5).
    private fun rectangleCorners(a: InkVector, b: InkVector): List<InkVector> =
        listOf(a, InkVector(b.x, a.y), b, InkVector(a.x, b.y))

    // Keeps every stroke whose id differs from id.
    private fun without(id: String?, m: MarkupPage): MarkupPage {
        val kept = MarkupOps.strokesOf(m).filter { it.id != id }
        return MarkupOps.withStrokes(m, kept)
    }

    private fun movePage(selection: Selection, p: InkVector, a: ToolMode.Moving, m: MarkupPage): MarkupPage =
        MarkupOps.transform(m, selection, delta = p - a.from)

    private fun scalePage(selection: Selection, f: Double, a: ToolMode.Scaling, m: MarkupPage): MarkupPage =
        MarkupOps.transform(m, selection, factor = f, pivot = a.centre)

    private fun rotatePage(selection: Selection, angle: Double, a: ToolMode.Rotating, m: MarkupPage): MarkupPage =
        MarkupOps.transform(m, selection, angle = angle, pivot = a.centre)

    private fun reshapePage(a: ToolMode.Reshaping, p: InkVector, m: MarkupPage): MarkupPage =
        MarkupOps.reshape(m, a.shape, a.handle, p)
}
