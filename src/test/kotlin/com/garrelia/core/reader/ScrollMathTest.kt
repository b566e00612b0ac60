package com.garrelia.core.reader

import com.garrelia.core.markup.PageRect
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Scrolling a zoomed page to a place on it, and keeping its place across a relayout. */
class ScrollMathTest {
    // A 400 x 300 view onto a page zoomed to 1000 x 1500, scrolled to (100, 200).
    private val frame = ScrollMath.Frame(100.0, 200.0, 400, 300, 1000f, 1500f)

    @Test
    fun `a place already in view keeps the scroll, one out of view is centred within the page`() {
        val inView = ScrollMath.centerOn(PageRect(150.0, 250.0, 300.0, 400.0), frame)
        assertEquals(100.0 to 200.0, inView)
        assertFalse(ScrollMath.needsScroll(frame, inView))

        val below = ScrollMath.centerOn(PageRect(500.0, 900.0, 600.0, 1000.0), frame)
        assertEquals(350.0 to 800.0, below)
        assertTrue(ScrollMath.needsScroll(frame, below))

        // Near the page's far corner the scroll stops at the page's edge.
        assertEquals(600.0 to 1200.0, ScrollMath.centerOn(PageRect(950.0, 1450.0, 990.0, 1490.0), frame))
        assertEquals(0.0 to 0.0, ScrollMath.centerOn(PageRect(0.0, 0.0, 10.0, 10.0), frame))
    }

    @Test
    fun `a zoomed page's place comes back after a relayout, a fitted page is centred`() {
        // Scrolled 300 of the 600 a 1000-wide page overhangs a 400-wide view: half way.
        val place = ScrollMath.anchorOf(2.5, 1.0, 300.0, 1000.0, 400)
        assertEquals(ReaderSelection.PageLayout(2.5, 0.5), place)
        // In a wider view the same place is half way along the smaller overhang.
        assertEquals(200.0, ReaderSelection.scrollOffsetFor(place, 1000.0, 600))

        val fitted = ScrollMath.anchorOf(1.0, 1.0, 0.0, 400.0, 400)
        assertEquals(0.5, fitted.position)
        // A page narrower than the view never scrolls.
        assertEquals(0.0, ReaderSelection.scrollOffsetFor(fitted, 300.0, 400))
        assertEquals(0.0, ReaderSelection.scrollOffsetFor(ReaderSelection.PageLayout(2.0, 0.9), 300.0, 400))
    }
}
