/*
 * Tests PanelDetector.detectPanels on synthetic pages drawn as ARGB pixel arrays, white with black
 * filled boxes standing for comic panels. The white gaps between the boxes act as gutters, and the
 * detector returns panels in reading order, with the columns of a row reversed for right-to-left
 * pages. A page with a single box comes back as one full-page panel.
 */
package com.garrelia.core.panels

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PanelDetectorTest {
    /**
     * Opaque white and black as signed ARGB ints.
     */
    private val white = 0xFFFFFFFF.toInt()
    private val black = 0xFF000000.toInt()

    /** A white page with black filled rectangles standing for panels. */
    private fun page(width: Int, height: Int, vararg boxes: IntArray): IntArray {
        val pixels = IntArray(width * height) { white }
        // Each box is x, y, width and height, filled row by row into the flat array at y * width +
        // x.
        for ((x0, y0, w, h) in boxes.map { it.toList() }) {
            for (y in y0 until y0 + h) for (x in x0 until x0 + w) pixels[y * width + x] = black
        }
        return pixels
    }

    @Test
    fun `panels come back in reading order, columns reversed for right to left`() {
        // Two panels side by side on top, one wide panel below.
        val pixels = page(400, 600, intArrayOf(20, 20, 170, 260), intArrayOf(210, 20, 170, 260), intArrayOf(20, 320, 360, 260))
        val leftToRight = PanelDetector.detectPanels(pixels, 400, 600, rightToLeft = false)
        assertEquals(3, leftToRight.size)
        assertTrue(leftToRight[0].x < leftToRight[1].x)
        // The wide panel starts at 320 of 600 pixels, about 0.53 of the height, so it comes last.
        assertTrue(leftToRight[2].y > 0.5)

        val rightToLeft = PanelDetector.detectPanels(pixels, 400, 600, rightToLeft = true)
        assertTrue(rightToLeft[0].x > rightToLeft[1].x)
    }

    @Test
    fun `a page without gutters is one panel`() {
        val pixels = page(300, 300, intArrayOf(10, 10, 280, 280))
        // A single box leaves no gutter between panels, so the result is Panel.full alone.
        assertEquals(listOf(Panel.full), PanelDetector.detectPanels(pixels, 300, 300, rightToLeft = false))
    }
}
