/*
 * Caches per-page layouts and spine positions, and fixes one shared scale from a focus page.
 * getNeighbors records the first page asked about as that focus; store then sets the scale once.
 */
package com.garrelia.core.reader

class PageLayoutCache(private val pageCount: Int) {
    private val layouts = HashMap<Int, SpreadLayout>()
    private val aspectRatios = HashMap<Int, Double>()
    private var focusScale: Double? = null
    private var focusPage: Int? = null

    // MARK: - Reading

    fun getLayout(page: Int): SpreadLayout {
        val ratios = layouts.mapValues { it.value.aspect }
        // Unstored pages get a layout interpolated from the stored aspects, rebuilt on each call
        // and never cached.
        return layouts[page] ?: SpreadLayout.create(page, ratios)
    }

    /** The scale taken from the first page looked at, once its layout is stored;
     *  otherwise this page's own. */
    fun getScale(page: Int): Double =
        focusScale ?: getLayout(page).effectiveAspect

    fun getNeighbors(page: Int): List<Int> {
        if (focusPage == null) focusPage = page
        // For page 0 of 5 this gives [0, 1, 2], since -1 is out of range.
        return listOf(page, page + 1, page - 1, page + 2).filter { it in 0 until pageCount }
    }

    fun getAspectRatio(page: Int): Double? =
        SpreadDetector.nearestAlpha(page, aspectRatios)


    // MARK: - Writing

    fun store(
        page: Int,
        picture: Double,
        aspect: SpreadDetector.ReadResult,
        isReady: (Int) -> Boolean = { _ -> false }
    ) {
        if (aspect.seen) {
            aspect.shape.spine?.let { aspectRatios[page] = it }
        }
        layouts[page] = SpreadLayout(picture, aspect.shape.spine)

        val focus = focusPage
        // If the focus page lacks a layout and isReady is false for it, this page supplies the
        // scale instead.
        if (focusScale == null && (page == focus || (focus != null && layouts[focus] == null && !isReady(focus)))) {
            focusScale = layouts[page]?.effectiveAspect
        }
    }
}
