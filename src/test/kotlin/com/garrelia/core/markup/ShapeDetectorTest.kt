/*
 * Checks that ShapeDetector turns a list of InkVector points into a recognised shape, or into null
 * for strokes that are too small. Two helpers build the strokes: evenly spaced points around an
 * ellipse, and straight runs between corners that close back on the first corner. Each test passes
 * a stroke to detect and checks the kind, the name and the points that describe the result.
 */
package com.garrelia.core.markup

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ShapeDetectorTest {
    /**
     * Builds n points evenly spaced around an ellipse with radii rx and ry, without repeating the
     * first point at the end; with n = 60 there is one point every 6 degrees.
     */
    private fun circle(cx: Double, cy: Double, rx: Double, ry: Double, n: Int = 60) =
        (0 until n).map { i -> val a = 2 * PI * i / n; InkVector(cx + rx * cos(a), cy + ry * sin(a)) }

    /** The corners joined by straight runs of [steps] points each, back to the start. */
    private fun outline(corners: List<InkVector>, steps: Int = 20) =
        (corners + corners.first()).zipWithNext().flatMap { (a, b) ->
            (0 until steps).map { i -> a + (b - a) * (i.toDouble() / steps) }
        } + corners.first()

    @Test
    fun drawnCircleBecomesACircle() {
        // Equal radii of 80 should come back as an ellipse kind with the name "circle".
        val result = assertNotNull(ShapeDetector.detect(circle(200.0, 150.0, 80.0, 80.0)))
        assertEquals(ShapeKind.ellipse, result.kind)
        assertEquals("circle", result.name)
        // The destructuring needs at least three points in the result: the centre, then one end on
        // each axis.
        val (centre, xEnd, yEnd) = result.points
        assertTrue(centre.distanceTo(InkVector(200.0, 150.0)) < 1.0)
        // The radius may differ from the drawn 80 by less than 4.
        assertTrue(kotlin.math.abs(xEnd.distanceTo(centre) - 80.0) < 4.0)
        // The two axis ends must lie at exactly the same distance from the centre, so a circle
        // keeps one radius.
        assertEquals(xEnd.distanceTo(centre), yEnd.distanceTo(centre))
    }

    @Test
    fun closedStrokesAreSortedIntoRectanglesTrianglesAndEllipses() {
        // Four corners with 20 steps per side give 4 × 20 + 1 = 81 points; the sides are 200 by
        // 150, so the expected name is "rectangle", not "square".
        val square = ShapeDetector.detect(outline(listOf(
            InkVector(100.0, 100.0), InkVector(300.0, 100.0), InkVector(300.0, 250.0), InkVector(100.0, 250.0),
        )))
        assertEquals("rectangle", square?.name)
        assertEquals(4, square?.points?.size)
        val triangle = ShapeDetector.detect(outline(listOf(
            InkVector(100.0, 300.0), InkVector(200.0, 100.0), InkVector(300.0, 300.0),
        )))
        assertEquals(ShapeKind.polygon, triangle?.kind)
        assertEquals("triangle", triangle?.name)
        // Radii of 150 and 60 should give "ellipse" rather than "circle".
        val oval = ShapeDetector.detect(circle(0.0, 0.0, 150.0, 60.0))
        assertEquals("ellipse", oval?.name)
    }

    @Test
    fun openStrokesBecomeLinesSnappedToFifteenDegrees() {
        // 2° off the horizontal: snapped flat, keeping its length and midpoint.
        val tilt = 2 * PI / 180
        // 31 points 10 apart span 30 × 10 = 300 along a 2° slope.
        val points = (0..30).map { i -> InkVector(100.0 + i * 10 * cos(tilt), 100.0 + i * 10 * sin(tilt)) }
        val line = assertNotNull(ShapeDetector.detect(points))
        assertEquals(ShapeKind.line, line.kind)
        assertEquals(2, line.points.size)
        assertTrue(kotlin.math.abs(line.points[0].y - line.points[1].y) < 1e-6)
        // The snapped line keeps the stroke's full length of 300.
        assertTrue(kotlin.math.abs(line.points[0].distanceTo(line.points[1]) - 300.0) < 1e-6)
    }

    @Test
    fun tapsAndTinyScribblesAreNotShapes() {
        assertNull(ShapeDetector.detect(listOf(InkVector(5.0, 5.0))))
        // These three points lie within 6 units of each other, too small to count as a shape.
        assertNull(ShapeDetector.detect(listOf(InkVector(0.0, 0.0), InkVector(3.0, 4.0), InkVector(6.0, 0.0))))
    }
}
